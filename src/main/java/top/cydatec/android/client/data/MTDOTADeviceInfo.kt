/*
 * Holds OTA firmware info; the version string shows the last three decimal digits, so 123 prints
 * as 1.2.3 and 1234 as 2.3.4.
 */
package top.cydatec.android.client.data

data class MTDOTADeviceInfo(
    val firmwareVersion: Int,
    val model: Int,
) {
    val versionString: String
        get() = "${(firmwareVersion / 100) % 10}.${(firmwareVersion / 10) % 10}.${firmwareVersion % 10}"
}
