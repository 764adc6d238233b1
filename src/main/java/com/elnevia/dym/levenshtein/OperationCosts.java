/*
 * Holds the five edit costs unchanged after construction. The similar-word search reads the
 * insert, delete and transposition costs directly and passes the two substitution costs to the
 * keyboard table. Its pruning holds only if no cost is negative.
 */
package com.elnevia.dym.levenshtein;

public class OperationCosts
{
    final int insertCost, deleteCost,
        nearSubstitutionCost, farSubstitutionCost,
        transpositionCost;

    public OperationCosts
        (int insertCost, int deleteCost, int nearSubstitutionCost,
         int farSubstitutionCost, int transpositionCost)
    {
        this.insertCost = insertCost;
        this.deleteCost = deleteCost;
        this.nearSubstitutionCost = nearSubstitutionCost;
        this.farSubstitutionCost = farSubstitutionCost;
        this.transpositionCost = transpositionCost;
    }

    public String toString()
    {
        // Names every cost alongside its value.
        return "OperationCosts{"
           + "insertCost=" + insertCost
           + ", deleteCost=" + deleteCost
           + ", nearSubstitutionCost=" + nearSubstitutionCost
           + ", farSubstitutionCost=" + farSubstitutionCost
           + ", transpositionCost=" + transpositionCost
           + '}';
    }
}
