// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

import com.quavetro.platform.kr.response.EscalationRsp;

/** Special-mode frames. USBManager calls it through OnSpecialListener<? extends EscalationRsp>, so the parameter is EscalationRsp. */
public interface OnSpecialListener<T extends EscalationRsp> {
    void receive(EscalationRsp rsp);
}
