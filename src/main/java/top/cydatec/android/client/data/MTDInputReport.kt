/*
 * Pairs the gamepad state as read with the same state after mapping.
 */
package top.cydatec.android.client.data

data class MTDInputReport(
    val original: MTDGamepadInputState,
    val mapped: MTDGamepadInputState
)
