/*
 * Final-field holder for the tuning values of the DidYouMean search: edit-operation costs,
 * candidate and result counts, penalties, distance weights and a default user location. It is
 * built either from a string map keyed by readable setting names or from a fixed set of standard
 * values. Its package-private fields are read directly by other classes in the package, for
 * example the user location in DYMGuiApp.
 */
package com.elnevia.dym;

import com.elnevia.dym.levenshtein.OperationCosts;

import java.util.Arrays;
import java.util.Map;

public class DYMSettings {

    /**
     * Every key must be present with a parseable value, or the parsing throws. The hard distance
     * threshold is multiplied by 1000 on reading, so 500 becomes 500000.0, and the user location
     * is split on dots into its word array.
     */
    public static DYMSettings loadSettings(Map<String,String> m) {
        OperationCosts costs = new OperationCosts(Integer.parseInt(m.get("Insertion cost")), Integer.parseInt(m.get("Deletion cost")), Integer.parseInt(m.get("Adjacent substitution cost")), Integer.parseInt(m.get("Nonadjacent substitution cost")), Integer.parseInt(m.get("Transposition cost")));
        return new DYMSettings(
                Integer.parseInt(m.get("Alternatives per word to consider")),
                Integer.parseInt(m.get("Number of suggestions to return")),
                costs,
                Integer.parseInt(m.get("Reordering penalty")),
                Integer.parseInt(m.get("Word ending change penalty")),
                Integer.parseInt(m.get("Max algorithm calls")),
                m.get("User location").split("[.]"),
                Double.parseDouble(m.get("LogDUser exponent")),
                Double.parseDouble(m.get("Distance to user weighting")),
                Double.parseDouble(m.get("LogDRoad exponent")),
                Double.parseDouble(m.get("Distance to road weighting")),
                1000 * Double.parseDouble(m.get("Hard distance threshold")),
                Double.parseDouble(m.get("Hard distance penalty")),
                Integer.parseInt(m.get("Distance in metres to count as nearby city")));
    }

    @Override
    public String toString() {
        return "Settings{" +
                "alternativesPerWord=" + alternativesPerWord +
                ", noSuggestions=" + noSuggestions +
                ", editOperationCosts=" + editOperationCosts +
                ", reorderingPenalty=" + reorderingPenalty +
                ", endingChangePenalty=" + endingChangePenalty +
                ", maxAlgorithmCalls=" + maxAlgorithmCalls +
                ", userLocationW3w=" + Arrays.toString(userLocationW3w) +
                ", logDUserExponent=" + logDUserExponent +
                ", userDistanceWeight=" + userDistanceWeight +
                ", logDRoadExponent=" + logDRoadExponent +
                ", roadDistanceWeight=" + roadDistanceWeight +
                ", hardDistanceThreshold=" + hardDistanceThreshold +
                ", hardDistancePenalty=" + hardDistancePenalty +
                '}';
    }

    final int alternativesPerWord;
    final int noSuggestions;
    final OperationCosts editOperationCosts;
    final int reorderingPenalty;
    final int endingChangePenalty;
    final int maxAlgorithmCalls;
    /**
     * Words of the default user location, expected as three entries; DYMGuiApp joins entries 0 to
     * 2 with dots.
     */
    final String[] userLocationW3w;
    final double logDUserExponent;
    final double userDistanceWeight;
    final double logDRoadExponent;
    final double roadDistanceWeight;
    /**
     * Held in the units of the standard value: loadSettings stores the file value times 1000, so a
     * file value of 500000 matches the standard 500000000.
     */
    final double hardDistanceThreshold;
    final double hardDistancePenalty;
    final int nearCityLimitInMetres;

    public DYMSettings(int alternativesPerWord, int noSuggestions, OperationCosts editOperationCosts, int reorderingPenalty, int endingChangePenalty, int maxAlgorithmCalls, String[] userLocationW3w, double logDUserExponent, double userDistanceWeight, double logDRoadExponent, double roadDistanceWeight, double hardDistanceThreshold, double hardDistancePenalty, int nearCityLimitInMetres) {
        this.alternativesPerWord = alternativesPerWord;
        this.noSuggestions = noSuggestions;
        this.editOperationCosts = editOperationCosts;
        this.reorderingPenalty = reorderingPenalty;
        this.endingChangePenalty = endingChangePenalty;
        this.maxAlgorithmCalls = maxAlgorithmCalls;
        this.userLocationW3w = userLocationW3w;
        this.logDUserExponent = logDUserExponent;
        this.userDistanceWeight = userDistanceWeight;
        this.logDRoadExponent = logDRoadExponent;
        this.roadDistanceWeight = roadDistanceWeight;
        this.hardDistanceThreshold = hardDistanceThreshold;
        this.hardDistancePenalty = hardDistancePenalty;
        this.nearCityLimitInMetres = nearCityLimitInMetres;
    }

    /**
     * Fixed defaults that need no settings file; the arguments follow the constructor order, so
     * 140 is alternativesPerWord and 20 is noSuggestions. The costs follow the order loadSettings
     * uses: insertion 12, deletion 12, adjacent substitution 7, nonadjacent substitution 12 and
     * transposition 5.
     */
    public static DYMSettings standardSettings() {
        OperationCosts operationCosts = new OperationCosts(12,12,7,12,5);
        return new DYMSettings(
                140,
                20,
                operationCosts,
                17,
                6,
                1200,
                "index.home.raft".split("[.]"),
                1.1,
                5.0,
                1.3,
                3.5,
                500000000,
                9999,
                1000000);
    }


}
