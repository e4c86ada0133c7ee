// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** Motor strengths (percent). */
public class MacroVibrate {
    private final int vibrationLeft;
    private final int vibrationRight;

    public MacroVibrate(int left, int right) {
        this.vibrationLeft = left;
        this.vibrationRight = right;
    }

    public int getVibrationLeft() { return vibrationLeft; }
    public int getVibrationRight() { return vibrationRight; }

    @Override
    public String toString() { return "MacroVibrate(" + vibrationLeft + "," + vibrationRight + ")"; }
}
