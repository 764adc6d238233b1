/*
 * Pairs a word's index in the searched list with its edit-distance score, where lower means
 * closer. ByReverseScore puts the highest score first and breaks ties by the higher number, so the
 * head of a PriorityQueue is the worst result. ByScore sorts ascending by score alone.
 */
package com.elnevia.dym.levenshtein;

import java.util.Comparator;

public class SimilarWord
{
    /**
     * An index into the word list given to the search, or -1 for a placeholder.
     */
    public final int number;
    public final int similarityScore;

    public SimilarWord(int number, int similarityScore)
    {
        this.number = number;
        this.similarityScore = similarityScore;
    }

    public String toString()
    {
        return Integer.toString(number) + ':' + similarityScore;
    }

    public static class ByReverseScore implements Comparator<SimilarWord>
    {
        public int compare(SimilarWord a, SimilarWord b)
        {
            int diff = Integer.compare(b.similarityScore, a.similarityScore);
            if (diff == 0)
                diff = Integer.compare(b.number, a.number);
            return diff;
        }
    }

    public static class ByScore implements Comparator<SimilarWord>
    {
        public int compare(SimilarWord a, SimilarWord b)
        {
            // Entries with equal scores compare as equal here, so a stable sort keeps their
            // existing order.
            return Integer.compare(a.similarityScore, b.similarityScore);
        }
    }
}
