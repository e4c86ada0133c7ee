// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

import java.util.ArrayList;
import java.util.List;

/** The macro stored on one macro key (value): its steps, cycle mode and cycle time. */
public class MacroTouchEvent {
    private final int value;
    private final int cycle;
    private final int cycleTime;
    private final List<MacroSubEvent> macroSubEvents;

    public MacroTouchEvent(int value, int cycle, int cycleTime, List<MacroSubEvent> steps) {
        this.value = value;
        this.cycle = cycle;
        this.cycleTime = cycleTime;
        this.macroSubEvents = new ArrayList<>(steps);
    }

    public int getValue() { return value; }
    public int getCycle() { return cycle; }
    public int getCycleTime() { return cycleTime; }
    public List<MacroSubEvent> getMacroSubEvents() { return macroSubEvents; }

    @Override
    public String toString() {
        return "MacroTouchEvent(key=" + value + ", cycle=" + cycle + ", cycleTime=" + cycleTime + ", " + macroSubEvents + ")";
    }
}
