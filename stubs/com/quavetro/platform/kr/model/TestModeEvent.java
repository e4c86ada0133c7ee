// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** Analog part of a test-mode report: sticks 0..255 (centre 128), triggers 0..255. */
public class TestModeEvent {
    private final int leftRockerXValue;
    private final int leftRockerYValue;
    private final int rightRockerXValue;
    private final int rightRockerYValue;
    private final int leftKeyLTwoValue;
    private final int rightKeyRTwoValue;

    public TestModeEvent(int lx, int ly, int rx, int ry, int leftTrigger, int rightTrigger) {
        this.leftRockerXValue = lx;
        this.leftRockerYValue = ly;
        this.rightRockerXValue = rx;
        this.rightRockerYValue = ry;
        this.leftKeyLTwoValue = leftTrigger;
        this.rightKeyRTwoValue = rightTrigger;
    }

    public int getLeftRockerXValue() { return leftRockerXValue; }
    public int getLeftRockerYValue() { return leftRockerYValue; }
    public int getRightRockerXValue() { return rightRockerXValue; }
    public int getRightRockerYValue() { return rightRockerYValue; }
    public int getLeftKeyLTwoValue() { return leftKeyLTwoValue; }
    public int getRightKeyRTwoValue() { return rightKeyRTwoValue; }

    @Override
    public String toString() {
        return "TestModeEvent(L=" + leftRockerXValue + "," + leftRockerYValue + " R=" + rightRockerXValue + "," + rightRockerYValue
                + " LT=" + leftKeyLTwoValue + " RT=" + rightKeyRTwoValue + ")";
    }
}
