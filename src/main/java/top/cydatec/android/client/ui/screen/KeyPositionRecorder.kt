/*
 * Records the pixel center of one turbo key's element in a shared map state, keyed by its
 * GamepadKey. Each call copies the map, sets one entry and publishes the new map, which
 * TurboLinesDrawer reads as line start points.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey

/**
 * 按键位置记录器
 *
 * 用于记录按键在布局中的位置坐标，通过元素在父容器中的位置和元素尺寸来确定按键的中心位置。
 *
 * @property keyPositions 存储按键位置信息的可变状态映射
 * @property turboKey 当前按键的标识信息
 */
class KeyPositionRecorder(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val turboKey: GamepadTurboKey
) : (LayoutCoordinates) -> Unit {

    /**
     * 当布局坐标发生变化时调用，用于记录按键中心位置
     *
     * @param coords 布局坐标信息，包含元素的位置和尺寸信息
     */
    override fun invoke(coords: LayoutCoordinates) {
        // Works on a copy, so the state receives a new map instance instead of a shared one that
        // was changed in place.
        val currentMap = keyPositions.value.toMutableMap()
        val parentCoords = coords.positionInParent()
        // 计算中心点坐标：元素在父容器中的位置 + 元素宽高的一半
        val rootX = parentCoords.x + coords.size.width / 2
        // Example: an element at (100, 40) sized 60×30 gives a center of (130, 55). Width and
        // height are Ints, so an odd width of 61 also adds 30.
        val rootY = parentCoords.y + coords.size.height / 2
        // If two elements use the same key, the one laid out last overwrites the earlier entry.
        currentMap[turboKey.key] = Offset(rootX, rootY)
        keyPositions.value = currentMap
    }

}
