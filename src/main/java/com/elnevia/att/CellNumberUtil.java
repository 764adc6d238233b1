package com.elnevia.att;

/**
 * Converts between x/y grid coordinates and cell numbers
 */
public class CellNumberUtil {
    public static int getX(int cellNumber) {
        // Rows are 8640 cells wide. For example, cell 17285 = 2 * 8640 + 5 gives x=5 and y=2.
        return cellNumber % 8640;
    }

    public static int getY(int cellNumber) {
        //inverting cellNumber = 8640 * y + x
        return cellNumber / 8640;
    }

    public static int getCellNumber(int x, int y) {
        return y * 8640 + x;
    }
}
