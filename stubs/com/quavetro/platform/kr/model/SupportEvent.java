// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

import java.util.Arrays;

/** A list of key codes a device function accepts (mapper, macro, record support). */
public class SupportEvent {
    private final int[] values;

    public SupportEvent(int[] values) { this.values = values.clone(); }

    public int[] getValues() { return values.clone(); }

    @Override
    public String toString() { return "SupportEvent(" + Arrays.toString(values) + ")"; }
}
