/*
 * MTD command codes, with a hex label that RequestTimeout puts in its message and a reverse lookup
 * from raw codes.
 */
package top.cydatec.android.client.data

enum class MTDCommand(
    val rawValue: Int,
) {
    SET_REMAPPING(0x01),
    GET_REMAPPING(0x02),
    SET_STICK(0x03),
    GET_STICK(0x04),
    SET_VIBRATION(0x05),
    GET_VIBRATION(0x06),
    SET_TURBO(0x07),
    GET_TURBO(0x08),
    SAVE_CONFIGURATION(0x09),
    RESTORE_DEFAULTS(0x0A),
    CONTROLLER_TEST(0x0B),
    INPUT_REPORT(0x0C),
    SET_MACRO(0x0D),
    GET_MACRO(0x0E),
    SET_RGB(0x0F),
    GET_RGB(0x10),
    GET_POWER_LEVEL(0x13),
    SET_SLEEP_TIME(0x14),
    START_CALIBRATION(0x15),
    SET_STICK_CURVE(0x17),
    GET_STICK_CURVE(0x18),
    SET_MACRO_LOOP(0x19),
    GET_MACRO_LOOP(0x1A),
    GET_SLEEP_TIME(0x1B),
    ;

    /**
     * Two uppercase hex digits, so RESTORE_DEFAULTS gives "0x0A".
     */
    val hexString: String
        get() = "0x%02X".format(rawValue)

    companion object {
        // Returns null for codes with no entry, such as 0x11, 0x12 or 0x16.
        fun fromRawValue(value: Int): MTDCommand? = entries.firstOrNull { it.rawValue == value }
    }
}
