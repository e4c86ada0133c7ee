// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.util;

/** Hex formatting of frames for the logs. */
public final class Utils {
    private Utils() {
    }

    /** Bytes as upper-case hex pairs separated by spaces, e.g. "0E 74 01". */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Bytes as one upper-case hex string, e.g. "0E7401". */
    public static String hexToString(byte[] bytes) {
        return bytesToHexString(bytes).replace(" ", "");
    }
}
