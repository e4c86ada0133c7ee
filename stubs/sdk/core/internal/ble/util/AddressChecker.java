// Stand-in for the ZX vendor SDK (sdk.core internals), written from the project's callers; not the maker's code.
package sdk.core.internal.ble.util;

/**
 * Fixed-width binary string helpers used by BleUtils to lay out packet fields.
 */
public final class AddressChecker {
    private AddressChecker() {
    }

    /**
     * A binary digit string brought to exactly width characters: '0' is added on the left, and a
     * longer string keeps only its last width characters (the low bits), so callers can cut
     * fixed byte positions out of it. padBinary("101", 8) is "00000101".
     */
    public static String padBinary(String binary, int width) {
        String text = binary == null ? "" : binary;
        if (text.length() >= width) {
            return text.substring(text.length() - width);
        }
        StringBuilder builder = new StringBuilder(width);
        for (int i = text.length(); i < width; i++) {
            builder.append('0');
        }
        return builder.append(text).toString();
    }

    /**
     * The low width bits of value as exactly width '0'/'1' characters, most significant first:
     * toPaddedBinary(3, 4) is "0011".
     */
    public static String toPaddedBinary(int value, int width) {
        return padBinary(Integer.toBinaryString(value), width);
    }
}
