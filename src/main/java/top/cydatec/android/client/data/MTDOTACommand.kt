/*
 * Numbers the OTA commands; a reply carries the command value with bit 0x80 set, so 3 answers as
 * 0x83.
 */
package top.cydatec.android.client.data

enum class MTDOTACommand(
    val rawValue: Int,
) {
    FIRMWARE_VERSION(0),
    REBOOT(1),
    START_UPDATE(2),
    FIRMWARE_DATA(3),
    ;

    val responseValue: Int
        get() = rawValue or 0x80
}
