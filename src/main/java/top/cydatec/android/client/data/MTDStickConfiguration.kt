/*
 * Holds one stick's inner and outer dead zones, axis inversion flags and compensation, which
 * defaults to 0.
 */
package top.cydatec.android.client.data

data class MTDStickConfiguration(
    val innerDeadZone: Int,
    val outerDeadZone: Int,
    val invertX: Boolean,
    val invertY: Boolean,
    val compensation: Int = 0,
)
