/*
 * Placement block that runs Measurer2's performLayout over the children and the placeable map
 * filled during measure. It must run after that measure pass, because placement reads the
 * placeables stored in the map.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package top.cydatec.android.client.ui.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class PlacementLayout(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: MutableMap<Measurable, Placeable>
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        // performLayout is an extension on PlacementScope defined inside Measurer2, so it can only
        // be called with the measurer in scope.
        with(measurer) { placementScope.performLayout(measurables, placeableMap) }
    }
}
