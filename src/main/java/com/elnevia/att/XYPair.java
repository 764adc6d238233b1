/*
 * Holds a grid point as x, y and an att value, built directly or by splitting a cell number.
 */
package com.elnevia.att;

/**
 * References a point in the grid
 *
 */
public class XYPair {
    private int X;
    private int Y;
    private long att;

    public XYPair(int x, int y, long att) {
        this.X = x;
        this.Y = y;
        this.att = att;
    }

    /**
     * att stays 0 here; cell 8645 gives X 5 and Y 1.
     */
    public XYPair(int cellNumber) {
        this.X = CellNumberUtil.getX(cellNumber);
        this.Y = CellNumberUtil.getY(cellNumber);
    }

    public int getX() {
        return X;
    }

    public void setX(int x) {
        X = x;
    }

    public int getY() {
        return Y;
    }

    public void setY(int y) {
        Y = y;
    }

    public long getAtt() {
        return att;
    }
}
