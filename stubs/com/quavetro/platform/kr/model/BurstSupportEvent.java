// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys that accept turbo, the speed range and whether full-automatic turbo is available. values is a List:
 * the app calls values.mapNotNull { .. }, which Kotlin offers on lists but not on IntArray.
 */
public class BurstSupportEvent {
    private final List<Integer> values;
    private final int minRate;
    private final int maxRate;
    private final boolean full_automatic;

    public BurstSupportEvent(int[] values, int minRate, int maxRate, boolean fullAutomatic) {
        this.values = new ArrayList<>();
        for (int v : values) this.values.add(v);
        this.minRate = minRate;
        this.maxRate = maxRate;
        this.full_automatic = fullAutomatic;
    }

    public List<Integer> getValues() { return new ArrayList<>(values); }
    public int getMinRate() { return minRate; }
    public int getMaxRate() { return maxRate; }
    public boolean isFull_automatic() { return full_automatic; }

    @Override
    public String toString() {
        return "BurstSupportEvent(" + values + ", rate=" + minRate + ".." + maxRate + ", fullAuto=" + full_automatic + ")";
    }
}
