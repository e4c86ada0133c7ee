/*
 * Used as a layout callback. Each time it gets a key's coordinates, it stores that key's centre,
 * measured in its parent, in a map shared through Compose state. Other keys' entries are kept.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import top.cydatec.android.client.data.model.GamepadKey

/**
 * 记录按键在键盘中的位置
 *
 * @property keyPositions 按键位置集合
 * @property targetGamepadKey 目标按键类型
 */
internal class JoyMiKeyboardKeyPositionCallback(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val targetGamepadKey: GamepadKey
) : (LayoutCoordinates) -> Unit {

    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        // Works on a copy because the state holds a read-only map. Assigning the copy back at the
        // end publishes the change as a new state value.
        val map = keyPositions.value.toMutableMap()
        // 中心
        val position = layoutCoordinates.positionInParent()
        // Width and height are integers, so halving them truncates. A key at (100, 40) sized 61x30
        // is stored at (130, 55).
        map[targetGamepadKey] = Offset(
            position.x + (layoutCoordinates.size.width / 2),
            position.y + (layoutCoordinates.size.height / 2)
        )
        keyPositions.value = map
    }
}
