// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** Stick dead zones (percent) and axis inversion, written by setMacroRocker. Getters use "get" so Kotlin sees exchangeLx etc. */
public class MacroRockerLinear {
    private int leftMin;
    private int leftMax;
    private int rightMin;
    private int rightMax;
    private boolean exchangeLx;
    private boolean exchangeLy;
    private boolean exchangeRx;
    private boolean exchangeRy;

    public int getLeftMin() { return leftMin; }
    public void setLeftMin(int v) { leftMin = v; }
    public int getLeftMax() { return leftMax; }
    public void setLeftMax(int v) { leftMax = v; }
    public int getRightMin() { return rightMin; }
    public void setRightMin(int v) { rightMin = v; }
    public int getRightMax() { return rightMax; }
    public void setRightMax(int v) { rightMax = v; }
    public boolean getExchangeLx() { return exchangeLx; }
    public void setExchangeLx(boolean v) { exchangeLx = v; }
    public boolean getExchangeLy() { return exchangeLy; }
    public void setExchangeLy(boolean v) { exchangeLy = v; }
    public boolean getExchangeRx() { return exchangeRx; }
    public void setExchangeRx(boolean v) { exchangeRx = v; }
    public boolean getExchangeRy() { return exchangeRy; }
    public void setExchangeRy(boolean v) { exchangeRy = v; }

    @Override
    public String toString() {
        return "MacroRockerLinear(left=" + leftMin + ".." + leftMax + ", right=" + rightMin + ".." + rightMax
                + ", exchange Lx=" + exchangeLx + " Ly=" + exchangeLy + " Rx=" + exchangeRx + " Ry=" + exchangeRy + ")";
    }
}
