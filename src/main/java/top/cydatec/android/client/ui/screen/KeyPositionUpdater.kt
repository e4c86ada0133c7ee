/*
 * A layout callback that records a key's center, in parent coordinates, into a shared map keyed by
 * the pair's first key.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import top.cydatec.android.client.data.model.GamepadKey

/**
 * 按键坐标回调函数，记录按键在父布局中的中心坐标
 *
 * @param keyPositions 按键坐标
 * @param keyPair 按键对
 */
internal class KeyPositionUpdater(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>, // 按键坐标
    private val keyPair: Pair<GamepadKey, GamepadKey>
) :
    ((LayoutCoordinates) -> Unit) {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        // Works on a copy and reassigns it instead of mutating the current map in place; only the
        // first key's entry changes.
        val gamepadKeyPositionMap = keyPositions.value.toMutableMap()
        val position = layoutCoordinates.positionInParent()
        // For example, position (100, 40) with size 60×30 gives center (130, 55); width / 2 is
        // integer division, so odd sizes round down.
        gamepadKeyPositionMap[keyPair.first] = Offset(
            position.x + layoutCoordinates.size.width / 2,
            position.y + layoutCoordinates.size.height / 2
        )
        keyPositions.value = gamepadKeyPositionMap
    }

}
