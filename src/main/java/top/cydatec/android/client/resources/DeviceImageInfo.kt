/*
 * Groups a device's Int image values; only front and small must be given.
 */
package top.cydatec.android.client.resources

data class DeviceImageInfo(
    val front: Int,
    val small: Int,
    val back: Int? = null,
    val top: Int? = null,
    val light: Int? = null,
    val noLight: Int? = null,
    val showShadow: Boolean = true,
)
