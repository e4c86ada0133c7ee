/*
 * Records where one gamepad key is drawn by storing its centre, in parent coordinates, in a shared
 * state map keyed by GamepadKey; other keys' listeners write to the same map.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent

import top.cydatec.android.client.data.model.GamepadKey

internal class KeyPositionListener(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val targetGamepadKey: GamepadKey
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Works on a copy and then assigns it, so other keys' entries are kept and the state
        // receives a new map.
        val positions = keyPositions.value.toMutableMap()
        val position = coordinates.positionInParent()
        // Store the centre of the key within its parent
        positions[targetGamepadKey] = Offset(
            position.x + coordinates.size.width / 2,
            position.y + coordinates.size.height / 2
        )
        keyPositions.value = positions
    }
}
