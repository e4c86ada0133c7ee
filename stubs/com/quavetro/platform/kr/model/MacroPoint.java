// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** One curve point, both axes in percent (0..100). Mutable: the app fills it with apply { x_axis = ..; y_axis = .. }. */
public class MacroPoint {
    private int x_axis;
    private int y_axis;

    public MacroPoint() {
    }

    public MacroPoint(int x, int y) {
        this.x_axis = x;
        this.y_axis = y;
    }

    public int getX_axis() { return x_axis; }
    public void setX_axis(int x) { this.x_axis = x; }
    public int getY_axis() { return y_axis; }
    public void setY_axis(int y) { this.y_axis = y; }

    public MacroPoint copy() { return new MacroPoint(x_axis, y_axis); }

    @Override
    public String toString() { return "MacroPoint(" + x_axis + "," + y_axis + ")"; }
}
