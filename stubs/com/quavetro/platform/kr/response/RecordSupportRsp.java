// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.SupportEvent;

/** Key codes a macro step may contain (0xD0 stands for the whole D-pad). */
public class RecordSupportRsp extends BaseRsp {
    private final SupportEvent supportEvent;

    public RecordSupportRsp(SupportEvent supportEvent) { this.supportEvent = supportEvent; }

    public SupportEvent getSupportEvent() { return supportEvent; }

    @Override
    public String toString() { return "RecordSupportRsp(" + supportEvent + ")"; }
}
