/*
 * Layout callback that records one key's center in a shared map state, so other code can read
 * where each key sits.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import top.cydatec.android.client.data.model.GamepadKey

/**
 * Stores the center of the laid-out key, relative to its parent, under the target key.
 */
internal class JoyMiMouseSettingKeyPosition(private val keyPositions: MutableState<Map<GamepadKey, Offset>>, private val targetGamepadKey: GamepadKey) : (LayoutCoordinates) -> Unit {
    override fun invoke(p1: LayoutCoordinates) {
        // A new copy is assigned on each call, so the state's value changes; any earlier entry for
        // this key is overwritten.
        keyPositions.value = keyPositions.value.toMutableMap().apply {
            this[targetGamepadKey] = run {
                val position = p1.positionInParent()
                // This uses integer halving: a width of 45 px gives 22, so an odd size places the
                // center half a pixel short.
                val halfWidth = p1.size.width / 2
                val halfHeight = p1.size.height / 2
                Offset(position.x + halfWidth, position.y + halfHeight)
            }
        }
    }
}
