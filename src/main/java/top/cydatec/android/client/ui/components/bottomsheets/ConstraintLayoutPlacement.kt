/*
 * Wraps the placement step of a constraint layout as a function object that places the measurables
 * within whatever placement scope it is given.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

private class ConstraintLayoutPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        // The measurer gets each measurable's already measured placeable from the map, so
        // measuring must finish before this runs.
        with(measurer) { placementScope.performLayout(measurables, placeableMap) }
    }
}
