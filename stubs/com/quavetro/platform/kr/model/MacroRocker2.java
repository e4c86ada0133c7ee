// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

import java.util.ArrayList;
import java.util.List;

/** Stick configuration as read back: dead zones (percent), inversion flags and curve points per stick. */
public class MacroRocker2 {
    private final int x_startLeft;
    private final int x_terminationLeft;
    private final int x_startRight;
    private final int x_terminationRight;
    private final boolean x_isExchangeLeft;
    private final boolean y_isExchangeLeft;
    private final boolean x_isExchangeRight;
    private final boolean y_isExchangeRight;
    private final List<MacroPoint> leftPointList;
    private final List<MacroPoint> rightPointList;
    private final ExchangeRocker exchangeRocker;

    public MacroRocker2(int startLeft, int terminationLeft, int startRight, int terminationRight,
                        boolean xExchangeLeft, boolean yExchangeLeft, boolean xExchangeRight, boolean yExchangeRight,
                        List<MacroPoint> leftPoints, List<MacroPoint> rightPoints, boolean sticksSwapped) {
        this.x_startLeft = startLeft;
        this.x_terminationLeft = terminationLeft;
        this.x_startRight = startRight;
        this.x_terminationRight = terminationRight;
        this.x_isExchangeLeft = xExchangeLeft;
        this.y_isExchangeLeft = yExchangeLeft;
        this.x_isExchangeRight = xExchangeRight;
        this.y_isExchangeRight = yExchangeRight;
        this.leftPointList = copy(leftPoints);
        this.rightPointList = copy(rightPoints);
        this.exchangeRocker = new ExchangeRocker(sticksSwapped);
    }

    static List<MacroPoint> copy(List<MacroPoint> points) {
        List<MacroPoint> out = new ArrayList<>();
        for (MacroPoint p : points) out.add(p.copy());
        return out;
    }

    public int getX_startLeft() { return x_startLeft; }
    public int getX_terminationLeft() { return x_terminationLeft; }
    public int getX_startRight() { return x_startRight; }
    public int getX_terminationRight() { return x_terminationRight; }
    public boolean isX_isExchangeLeft() { return x_isExchangeLeft; }
    public boolean isY_isExchangeLeft() { return y_isExchangeLeft; }
    public boolean isX_isExchangeRight() { return x_isExchangeRight; }
    public boolean isY_isExchangeRight() { return y_isExchangeRight; }
    public List<MacroPoint> getLeftPointList() { return leftPointList; }
    public List<MacroPoint> getRightPointList() { return rightPointList; }
    public int getPointCountLeft() { return leftPointList.size(); }
    public int getPointCountRight() { return rightPointList.size(); }
    public ExchangeRocker getExchangeRocker() { return exchangeRocker; }

    @Override
    public String toString() {
        return "MacroRocker2(left=" + x_startLeft + ".." + x_terminationLeft + " " + leftPointList
                + ", right=" + x_startRight + ".." + x_terminationRight + " " + rightPointList + ")";
    }
}
