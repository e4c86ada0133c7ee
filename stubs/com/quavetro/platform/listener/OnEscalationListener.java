// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

import com.quavetro.platform.kr.response.EscalationRsp;

/** Frames the device reports on its own. USBManager calls it through OnEscalationListener<? extends EscalationRsp>, so the parameter is EscalationRsp. */
public interface OnEscalationListener<T extends EscalationRsp> {
    void message(EscalationRsp rsp);
}
