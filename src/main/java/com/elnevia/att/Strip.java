package com.elnevia.att;

/**
 * Represents a grid strip at a given x/y position, with its attribute value (att).
 */
public class Strip {
    private int X;
    private int Y;
    private long att;

    /**
     * Mutable x/y/att holder with the same fields as XYPair. It has no cell-number constructor.
     */
    public Strip(int x, int y, long att) {
        this.X = x;
        this.Y = y;
        this.att = att;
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

    public void setAtt(long att) {
        this.att = att;
    }
}
