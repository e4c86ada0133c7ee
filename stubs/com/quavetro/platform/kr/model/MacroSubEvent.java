// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

import java.util.Arrays;

/** One macro step: keys held together for keepTime ms, then a pause of intervalTime ms. */
public class MacroSubEvent {
    private final int index;
    private final int[] childKeys;
    private final int keepTime;
    private final int intervalTime;

    public MacroSubEvent(int index, int[] childKeys, int keepTime, int intervalTime) {
        this.index = index;
        this.childKeys = childKeys.clone();
        this.keepTime = keepTime;
        this.intervalTime = intervalTime;
    }

    public int getIndex() { return index; }
    public int[] getChildKeys() { return childKeys.clone(); }
    public int getKeepTime() { return keepTime; }
    public int getIntervalTime() { return intervalTime; }

    @Override
    public String toString() {
        return "MacroSubEvent(#" + index + " " + Arrays.toString(childKeys) + " keep=" + keepTime + " interval=" + intervalTime + ")";
    }
}
