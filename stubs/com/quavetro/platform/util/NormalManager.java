// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Key codes of the current key table: buttons 0xA0..0xAB and Home 0xAD, D-pad 0xD1..0xD4 (0xD0 the whole pad),
 * stick directions 0xE0..0xE8 / 0xF0..0xF8, macro keys 0x01..0x06.
 */
public final class NormalManager {
    private static final Set<Integer> CODES = new HashSet<>();

    static {
        for (int c = 0xA0; c <= 0xAB; c++) CODES.add(c);
        CODES.add(0xAD);
        for (int c = 0xD0; c <= 0xD4; c++) CODES.add(c);
        for (int c = 0xE0; c <= 0xE8; c++) CODES.add(c);
        for (int c = 0xF0; c <= 0xF8; c++) CODES.add(c);
        for (int c = 0x01; c <= 0x06; c++) CODES.add(c);
    }

    private NormalManager() {
    }

    /**
     * The code in the current key table for a reported key code. Reports of this device already use the
     * current table, so a known code maps to itself; an unknown code throws (the app then keeps the raw code).
     */
    public static int getLatestCode(int code) {
        if (!CODES.contains(code)) {
            throw new IllegalArgumentException("unknown key code 0x" + Integer.toHexString(code));
        }
        return code;
    }
}
