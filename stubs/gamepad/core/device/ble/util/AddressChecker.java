// Stand-in for the ZX vendor SDK (gamepad.core internals), written from the project's callers; not the maker's code.
package gamepad.core.device.ble.util;

/**
 * Bit and hex string helpers used by DeviceDataParser to pick fields out of reply bytes.
 */
public final class AddressChecker {
    private AddressChecker() {
    }

    /**
     * The low 8 bits of value as exactly eight '0'/'1' characters, most significant first:
     * toByteBits(5) is "00000101", so charAt(7) is bit 0 and charAt(0) is bit 7.
     */
    public static String toByteBits(int value) {
        return toBits(value, 8);
    }

    /**
     * The low width bits of value as exactly width '0'/'1' characters, most significant first:
     * toBits(0x1234, 16) is "0001001000110100".
     */
    public static String toBits(int value, int width) {
        char[] bits = new char[width];
        for (int i = 0; i < width; i++) {
            int shift = width - 1 - i;
            bits[i] = shift < 32 && ((value >>> shift) & 1) != 0 ? '1' : '0';
        }
        return new String(bits);
    }

    /**
     * value with '0' added on the left up to length characters; a longer value is returned as is.
     * padLeft("a", 2) is "0a".
     */
    public static String padLeft(String value, int length) {
        String text = value == null ? "" : value;
        if (text.length() >= length) {
            return text;
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = text.length(); i < length; i++) {
            builder.append('0');
        }
        return builder.append(text).toString();
    }
}
