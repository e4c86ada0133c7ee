/*
 * Layout callback that records where a gamepad key sits within its parent. It writes the key's
 * center into a shared state map keyed by GamepadKey.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent

import kotlin.collections.toMutableMap

import top.cydatec.android.client.data.model.GamepadKey

private class KeyPositionTracker(
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val keyPair: Pair<GamepadKey, GamepadKey>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // The map is copied and then reassigned as a whole, so the state holder receives a new map
        // value instead of an in-place change.
        val currentPositions = keyPositions.value.toMutableMap()
        val position = coordinates.positionInParent()
        // Records the center of the laid-out key under the pair's first key
        currentPositions[keyPair.first] = Offset(
            x = position.x + coordinates.size.width / 2,
            y = position.y + coordinates.size.height / 2,
        )
        keyPositions.value = currentPositions
    }
}
