// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** The device's upper limits for macro keep, interval and cycle time (ms). */
public class HandleTime {
    private final int keepTime;
    private final int intervalTime;
    private final int cycleTime;

    public HandleTime(int keepTime, int intervalTime, int cycleTime) {
        this.keepTime = keepTime;
        this.intervalTime = intervalTime;
        this.cycleTime = cycleTime;
    }

    public int getKeepTime() { return keepTime; }
    public int getIntervalTime() { return intervalTime; }
    public int getCycleTime() { return cycleTime; }

    @Override
    public String toString() { return "HandleTime(keep=" + keepTime + ", interval=" + intervalTime + ", cycle=" + cycleTime + ")"; }
}
