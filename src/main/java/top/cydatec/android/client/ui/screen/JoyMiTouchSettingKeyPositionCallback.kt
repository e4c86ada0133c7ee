/*
 * Records the centre point of a laid-out key, in its parent's coordinates, in a shared state map
 * keyed by gamepad key. Each call replaces the map in the state holder.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import top.cydatec.android.client.data.model.GamepadKey

private class JoyMiTouchSettingKeyPositionCallback(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val targetGamepadKey: GamepadKey,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // A copy is made instead of changing the map in place, so the state receives a new map
        // instance; any earlier entry for this key is overwritten. The centre is the top-left
        // position plus half the size, so a position of (100, 40) and a size of 60x20 give (130,
        // 50). Size is in whole pixels and is halved with integer division, so a width of 61 adds
        // 30.
        keyPositions.value = keyPositions.value.toMutableMap().apply {
            put(
                key = targetGamepadKey,
                value = coordinates.positionInParent().copy(
                    x = coordinates.positionInParent().x + coordinates.size.width / 2,
                    y = coordinates.positionInParent().y + coordinates.size.height / 2,
                ),
            )
        }
    }
}
