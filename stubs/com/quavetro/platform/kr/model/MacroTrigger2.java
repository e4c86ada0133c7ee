// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

import java.util.List;

/** Trigger configuration as read back: start/termination (percent) and curve points per trigger. */
public class MacroTrigger2 {
    private final int startLeft;
    private final int terminationLeft;
    private final int startRight;
    private final int terminationRight;
    private final List<MacroPoint> leftPointList;
    private final List<MacroPoint> rightPointList;

    public MacroTrigger2(int startLeft, int terminationLeft, int startRight, int terminationRight,
                         List<MacroPoint> leftPoints, List<MacroPoint> rightPoints) {
        this.startLeft = startLeft;
        this.terminationLeft = terminationLeft;
        this.startRight = startRight;
        this.terminationRight = terminationRight;
        this.leftPointList = MacroRocker2.copy(leftPoints);
        this.rightPointList = MacroRocker2.copy(rightPoints);
    }

    public int getStartLeft() { return startLeft; }
    public int getTerminationLeft() { return terminationLeft; }
    public int getStartRight() { return startRight; }
    public int getTerminationRight() { return terminationRight; }
    public List<MacroPoint> getLeftPointList() { return leftPointList; }
    public List<MacroPoint> getRightPointList() { return rightPointList; }
    public int getPointCountLeft() { return leftPointList.size(); }
    public int getPointCountRight() { return rightPointList.size(); }

    @Override
    public String toString() {
        return "MacroTrigger2(left=" + startLeft + ".." + terminationLeft + " " + leftPointList
                + ", right=" + startRight + ".." + terminationRight + " " + rightPointList + ")";
    }
}
