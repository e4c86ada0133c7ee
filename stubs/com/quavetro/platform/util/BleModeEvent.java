// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.util;

import com.quavetro.platform.kr.response.EscalationRsp;
import java.util.HashSet;
import java.util.Set;

/**
 * Frame types the device reports on its own (passive mode). Only the one the callers reveal is known:
 * type 0x74, the frequent input report USBManager keeps out of its log.
 */
public final class BleModeEvent {
    public static final int TYPE_INPUT_REPORT = 0x74;
    private static final Set<Integer> TYPES = new HashSet<>();

    private BleModeEvent() {
    }

    public static synchronized void initData() {
        if (TYPES.isEmpty()) {
            TYPES.add(TYPE_INPUT_REPORT);
        }
    }

    /** A fresh response for a known frame type, or null when the frame is not a passive report. */
    public static synchronized EscalationRsp getModeInfo(int type, int key) {
        return TYPES.contains(type) ? new EscalationRsp(type, key) : null;
    }
}
