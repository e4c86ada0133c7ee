// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.util;

import com.quavetro.platform.kr.response.EscalationRsp;

/**
 * Special-mode frames, keyed by frame bytes 1 and 2. The callers name none, so no frame is a special frame and
 * every frame falls through to the passive-report and request handling in USBManager.
 */
public final class BleSpecialEvent {
    private BleSpecialEvent() {
    }

    public static void initData() {
        // no special frame is known from the callers
    }

    public static EscalationRsp getModeInfo(int type, int key) {
        return null;
    }
}
