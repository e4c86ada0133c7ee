// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.SupportEvent;

/** Keys that can be placed on the screen in touch-mapping mode. */
public class MapperSupportRsp extends BaseRsp {
    private final SupportEvent supportEvent;

    public MapperSupportRsp(SupportEvent supportEvent) { this.supportEvent = supportEvent; }

    public SupportEvent getSupportEvent() { return supportEvent; }

    @Override
    public String toString() { return "MapperSupportRsp(" + supportEvent + ")"; }
}
