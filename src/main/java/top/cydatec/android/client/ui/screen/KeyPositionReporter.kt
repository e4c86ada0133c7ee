/*
 * Layout-coordinates callback that writes one entry into a shared state map of key positions. It
 * replaces any earlier entry for the same key.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey

/** 记录按键在父布局中的中心点 */
internal class KeyPositionReporter(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val turboKey: GamepadTurboKey,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // The map is copied and a new one is assigned, so the state receives a new value that its
        // observers can see. Mutating the old map in place would not write the state.
        keyPositions.value = keyPositions.value.toMutableMap().apply {
            val pos = coordinates.positionInParent()
            // The centre is the top-left corner plus half the size. For example, position (100,
            // 40) with size 60x30 gives (130, 55). Size is in integer pixels, so odd sizes are
            // halved by integer division.
            put(
                turboKey.key,
                Offset(
                    x = pos.x + coordinates.size.width / 2,
                    y = pos.y + coordinates.size.height / 2,
                ),
            )
        }
    }
}
