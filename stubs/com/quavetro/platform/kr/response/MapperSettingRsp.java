// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import java.util.Arrays;

/** Keys that can be remapped. */
public class MapperSettingRsp extends BaseRsp {
    private final int[] values;

    public MapperSettingRsp(int[] values) { this.values = values.clone(); }

    public int[] getValues() { return values.clone(); }

    @Override
    public String toString() { return "MapperSettingRsp(" + Arrays.toString(values) + ")"; }
}
