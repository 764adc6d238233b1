/*
 * Finds the words nearest a query under a weighted edit distance with adjacent transpositions and
 * keyboard-aware substitution costs. The constructor turns each unmasked word into letter codes,
 * sorts the words, and records how long a prefix each word shares with the one before it.
 * similarWords walks that sorted list over one reused grid. It skips rows for the shared prefix
 * and abandons a word once no later row can beat the worst kept result. A priority queue holds the
 * best maxResults words. singleDistance fills the same recurrence for one pair without pruning.
 */
package com.elnevia.dym.levenshtein;

import com.elnevia.words.GlobalWordList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public class BacktrackingMassWeightedLevenshtein
{
    private final OperationCosts operationCosts;
    private final int[][] substitutionCosts;
    private final List<WordWithOriginalIndex> sortedWords;
    private final int[] overlap;

    public BacktrackingMassWeightedLevenshtein
        (OperationCosts operationCosts,
         List<String> words, boolean[] mask)
    {
        this.operationCosts = operationCosts;

        // The table is indexed by codes 0 to 25 for letters and 26 for '{', the code every
        // non-letter gets.
        substitutionCosts = KeyboardSubstitutionCosts.nearFarCosts
            (operationCosts.nearSubstitutionCost,
             operationCosts.farSubstitutionCost);

        sortedWords = new ArrayList<>(words.size());
        // A true mask[i] leaves word i out, so mask needs at least words.size() entries; the
        // original index is kept so that results refer to positions in words.
        for (int i = 0; i < words.size(); i++)
        {
            if (!mask[i])
                sortedWords.add(new WordWithOriginalIndex(words.get(i), i));
        }
        Collections.sort(sortedWords);

        // Length of the common prefix with the previous word in sorted order.
        overlap = new int[sortedWords.size()];
        // The first word compares against an empty array, so its overlap is 0.
        byte[] prevChars = new byte[0];
        for (int w = 0; w < sortedWords.size(); w++)
        {
            byte[] chars = sortedWords.get(w).characters;
            int l = Math.min(prevChars.length, chars.length),
                c;
            for (c = 0; c < l; c++)
                if (prevChars[c] != chars[c])
                    break;
            overlap[w] = c;
            prevChars = chars;
        }
    }

    /**
     * Every grid is 32 by 32, so query and candidate words can have at most 31 codes.
     */
    private static final int GRID_SIZE = 32;

    class WordWithOriginalIndex implements Comparable<WordWithOriginalIndex>
    {
        final int originalIndex;
        final byte characters[];

        WordWithOriginalIndex(String word, int originalIndex)
        {
            word = normalise(word);
            this.originalIndex = originalIndex;
            this.characters = new byte[word.length()];
            for (int i = 0; i < word.length(); i++)
                this.characters[i] = (byte)(word.charAt(i)-'a');
        }

        /**
         * Words are compared by codes, and a word sorts before any longer word it is a prefix of,
         * so words sharing a prefix sit together and their overlap rows can be reused.
         */
        public int compareTo(WordWithOriginalIndex w)
        {
            int l = Math.min(characters.length, w.characters.length);
            for (int c = 0; c < l; c++)
            {
                int cmp = Integer.compare(characters[c], w.characters[c]);
                if (cmp != 0)
                    return cmp;
            }
            return Integer.compare(characters.length, w.characters.length);
        }
    }

    // Strips diacritics, lower-cases, and maps every non-letter to '{'.
    private static String normalise(String word)
    {
        word = GlobalWordList.removeDiacriticalMarks(word).toLowerCase();
        // For example, "Ab-c" becomes "ab{c".
        String normalised = "";
        for (int i = 0; i < word.length(); i++)
        {
            char c = word.charAt(i);
            if (c >= 'a' && c <= 'z')
                normalised = normalised + c;
            else
                normalised = normalised + '{';
        }
        return normalised;
    }

    /**
     * Row y stands for the first y characters of s and column x for the first x characters of
     * word, so a deletion steps down a row and an insertion steps across a column. distances must
     * be at least GRID_SIZE square, and both strings must hold only a to z or '{'.
     */
    int singleDistance(String word, String s, int[][] distances)
    {
        for (int y = 0; y < GRID_SIZE; y++)
        {
            distances[y][0] = y*operationCosts.deleteCost;
            distances[0][y] = y*operationCosts.insertCost;
        }

        for (int y = 1; y <= s.length(); y++)
        {
            for (int x = 1; x <= word.length(); x++)
            {
                char yChar = s.charAt(y-1),
                    wordChar = word.charAt(x-1);
                int d = Math.min
                    (distances[y-1][x] + operationCosts.deleteCost,
                     Math.min
                        (distances[y][x-1] + operationCosts.insertCost,
                         distances[y-1][x-1] + substitutionCosts[wordChar-'a'][yChar-'a']));
                // Two characters swapped in adjacent positions are priced as one transposition,
                // reaching back two rows and two columns.
                if (y >= 2 && x >= 2 && yChar == word.charAt(x-2)
                    && s.charAt(y-2) == wordChar)
                    d = Math.min(d, distances[y-2][x-2] + operationCosts.transpositionCost);
                distances[y][x] = d;
            }
        }

        return distances[s.length()][word.length()];
    }

    public List<SimilarWord> similarWords(String word, int maxResults)
    {

        int[][] distances = new int[GRID_SIZE][GRID_SIZE];

        word = normalise(word);
        int wordLen = word.length();
        int[] codes = new int[wordLen];
        for (int c = 0; c < codes.length; c++)
        {
            codes[c] = word.charAt(c)-'a';
        }

        PriorityQueue<SimilarWord> results
            = new PriorityQueue<>
                (maxResults+1, new SimilarWord.ByReverseScore());
        // Placeholders numbered -1 with score MAX_VALUE keep the queue full from the start. Under
        // ByReverseScore its head is always the worst kept entry.
        for (int i = 0; i < maxResults; i++)
            results.add(new SimilarWord(-1, Integer.MAX_VALUE));

        for (int i = 0; i < GRID_SIZE; i++)
        {
            distances[i][0] = i*operationCosts.deleteCost;
            distances[0][i] = i*operationCosts.insertCost;
        }
        int maxAllowedDistance = Integer.MAX_VALUE;
        int[] minimumDistanceForRow = new int[GRID_SIZE];
        minimumDistanceForRow[0] = 0;
        // Rows below y0 are still valid from the previous word and are reused.
        int y0 = 0;
        for (int w = 0; w < sortedWords.size(); w++)
        {
            byte[] chars = sortedWords.get(w).characters;
            boolean notPruned = true;
            // Until the first prune, y0 is 0 and each word is computed from row 1; after that,
            // rows up to both y0 and the shared prefix are kept.
            for (int y = Math.min(y0, overlap[w])+1; y <= chars.length; y++)
            {
                // Column 0 of row y already holds y*deleteCost, so the row minimum starts from
                // that value.
                int minDistForRow = operationCosts.deleteCost*y;
                byte charAtY = chars[y-1];
                int leftDist = distances[y][0];
                for (int x = 1; x <= wordLen; x++)
                {
                    int wordChar = codes[x-1],
                        yChar = chars[y-1];
                    // Row y is the candidate's y-th code and column x is the query's x-th code, so
                    // leftDist carries the cell just filled to its left.
                    int dTemp = distances[y-1][x-1] + substitutionCosts[charAtY][wordChar],
                        dY = distances[y-1][x] + operationCosts.deleteCost,
                        dX = Math.min(dTemp,
                                      Math.min(leftDist + operationCosts.insertCost,
                                               dY));
                    if (y >= 2 && x >= 2 && chars[y-2] == wordChar
                        && yChar == codes[x-2])
                        dX = Math.min(dX,
                                      distances[y-2][x-2] + operationCosts.transpositionCost);
                    leftDist = dX;
                    distances[y][x] = dX;
                    minDistForRow = Math.min(minDistForRow, dX);
                }
                minimumDistanceForRow[y] = minDistForRow;
                // No continuation of this prefix can beat the current worst result.
                if (minDistForRow > maxAllowedDistance
                    && minimumDistanceForRow[y-1] + operationCosts.transpositionCost
                       > maxAllowedDistance)
                {
                    // The rows up to y-1 stay valid for the next word, which restarts below them
                    // at most.
                    y0 = y-1;
                    notPruned = false;
                    break;
                }
            }

            if (notPruned)
            {
                int d = distances[chars.length][wordLen];
                // A score only displaces the current worst when it is strictly lower, so a tie
                // with the worst kept result is dropped.
                if (d < maxAllowedDistance)
                {
                    results.add(new SimilarWord
                                    (sortedWords.get(w).originalIndex, d));
                    // After adding, polling removes the worst entry: the highest score, or on a
                    // tie the higher number. The size stays at maxResults, and the new bound
                    // becomes the score of the worst entry left.
                    results.poll();
                    maxAllowedDistance = results.peek().similarityScore;
                }
            }
        }

        // The list is returned in ascending order of score, and placeholders numbered -1 remain
        // when fewer than maxResults words scored below MAX_VALUE.
        List<SimilarWord> sorted = new ArrayList<>(results);
        Collections.sort(sorted, new SimilarWord.ByScore());
        return sorted;
    }

}
