/*
 * Builds a 27 by 27 substitution-cost table from a QWERTY layout. A letter costs nothing against
 * itself, near against a letter on a touching key, and far against everything else. Each layout
 * row is padded with '-' so that the neighbour scan never runs off a string.
 */
package com.elnevia.dym.levenshtein;

public class KeyboardSubstitutionCosts
{
    private static final String rows[] =
    {
        "------------",
        "-qwertyuiop-",
        "-asdfghjkl;-",
        "-zxcvbnm,./-",
        "------------"
    };
    public static int[][] nearFarCosts(int near, int far)
    {
        // Index 26 is the code for '{'; its row and column stay at far throughout, [26][26]
        // included.
        int nearCosts[][] = new int[27][27];
        for (int x = 0; x < 27; x++)
            for (int y = 0; y < 27; y++)
                nearCosts[x][y] = far;
        for (int col = 1; col <= 10; col++)
        {
            for (int row = 1; row <= 3; row++)
            {
                char c0 = rows[row].charAt(col);
                // Letters on neighbouring keys, diagonals included, get the near cost.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        if (dx != 0 || dy != 0)
                        {
                            char c = rows[row+dy].charAt(col+dx);
                            // Border '-' and punctuation keys fail isLowerCase, so only letter
                            // pairs are set. For example, 's' in row 2, column 2 gets near against
                            // q, w, e, a, d, z, x and c.
                            if (Character.isLowerCase(c0)
                                && Character.isLowerCase(c))
                            nearCosts[c0-'a'][c-'a'] = near;
                        }
                    }
            }
        }
        // The diagonal is zeroed last, so a letter against itself costs 0 whatever was set before.
        for (int c = 0; c < 26; c++)
            nearCosts[c][c] = 0;
        return nearCosts;
    }
}
