// Stand-in for the ZX vendor SDK (gamepad.sdk internals), written from the project's callers; not the maker's code.
package gamepad.sdk.internal.ble.util;

/**
 * String check used by BleConnectionManager for Bluetooth addresses.
 */
public final class AddressChecker {
    private AddressChecker() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
