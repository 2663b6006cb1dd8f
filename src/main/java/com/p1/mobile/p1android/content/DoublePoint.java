/*
 * Immutable pair of double coordinates, set once in the constructor.
 */
package com.p1.mobile.p1android.content;

public class DoublePoint {
    public final double x;
    public final double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
