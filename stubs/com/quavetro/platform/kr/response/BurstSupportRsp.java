// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.BurstSupportEvent;

/** Which keys accept turbo, and the turbo speed range. */
public class BurstSupportRsp extends BaseRsp {
    private final BurstSupportEvent supportEvent;

    public BurstSupportRsp(BurstSupportEvent supportEvent) { this.supportEvent = supportEvent; }

    public BurstSupportEvent getSupportEvent() { return supportEvent; }

    @Override
    public String toString() { return "BurstSupportRsp(" + supportEvent + ")"; }
}
