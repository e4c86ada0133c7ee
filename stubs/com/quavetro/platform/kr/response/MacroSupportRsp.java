// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.SupportEvent;

/** Keys that can hold a macro. */
public class MacroSupportRsp extends BaseRsp {
    private final SupportEvent supportEvent;

    public MacroSupportRsp(SupportEvent supportEvent) { this.supportEvent = supportEvent; }

    public SupportEvent getSupportEvent() { return supportEvent; }

    @Override
    public String toString() { return "MacroSupportRsp(" + supportEvent + ")"; }
}
