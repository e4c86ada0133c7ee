/*
 * Returns a key list only for Joy-Con ids and an empty list for every other device, accepting
 * either a Device or a DeviceInfo. The left side yields R1, R2, Plus, R3 and A, B, X, Y. The right
 * side yields L1, L2, Minus, L3 and the four directions.
 */
package top.cydatec.android.client.data.model

object JoyconGhostKeySupport {
    fun ghostKeys(device: Device?): List<GamepadKey> = ghostKeys(
        vid = device?.vid,
        pid = device?.pid,
        joyconSide = device?.joyconSide,
    )

    fun ghostKeys(deviceInfo: DeviceInfo?): List<GamepadKey> = ghostKeys(
        vid = deviceInfo?.vid,
        pid = deviceInfo?.pid,
        joyconSide = deviceInfo?.joyconSide,
    )

    private fun ghostKeys(vid: String?, pid: String?, joyconSide: JoyconSide?): List<GamepadKey> {
        if (!JoyconProduct.isJoycon(vid, pid)) return emptyList()
        // A missing side is treated as LEFT, so a Joy-Con with no known side gets the R-side list.
        return when (joyconSide ?: JoyconSide.LEFT) {
            JoyconSide.LEFT -> listOf(
                GamepadKey.R1,
                GamepadKey.R2,
                GamepadKey.Plus,
                GamepadKey.R3,
                GamepadKey.A,
                GamepadKey.B,
                GamepadKey.X,
                GamepadKey.Y,
            )

            JoyconSide.RIGHT -> listOf(
                GamepadKey.L1,
                GamepadKey.L2,
                GamepadKey.Minus,
                GamepadKey.L3,
                GamepadKey.Up,
                GamepadKey.Down,
                GamepadKey.Right,
                GamepadKey.Left,
            )
        }
    }
}
