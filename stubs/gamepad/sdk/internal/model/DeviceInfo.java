// Stand-in for the ZX vendor SDK (gamepad.sdk internals), written from the project's callers; not the maker's code.
package gamepad.sdk.internal.model;

/**
 * What BleConnectionManager knows about the connected gamepad. The name and address are filled at
 * connect time; the rest by DeviceDataParser from the device info reply (command 0x91).
 */
public class DeviceInfo {
    /** Advertised Bluetooth name. */
    public String deviceName = "";
    /** Bluetooth address; the key of BleConnectionManager.gattMap. */
    public String macAddress = "";
    /** Firmware version "major.minor". */
    public String firmwareVersion = "";
    /** Four hex digits from payload bytes 2 and 3. */
    public String hardwareVersion = "";
    /** Four hex digits from payload bytes 0 and 1. */
    public String productId = "";
    /** Top four bits of the hardware version. */
    public int deviceType;
    /** Low four bits of the mode byte. */
    public int rockerMode;
    /** Top three bits of the mode byte. */
    public int triggerMode;
    /** Turbo mode derived from the trigger and rocker modes. */
    public int turboMode;

    public DeviceInfo() {
    }
}
