/*
 * Immutable snapshot of one gamepad reading: the pressed buttons plus four signed 16-bit stick
 * axes.
 */
package top.cydatec.android.client.data

data class MTDGamepadInputState(
    val pressedButtons: Set<MTDButton>,
    val pressedAuxiliaryButtons: Set<MTDInputAuxiliaryButton>,
    val leftX: Short,
    val leftY: Short,
    val rightX: Short,
    val rightY: Short
)
