/*
 * Places children in the layout's placement phase by calling Measurer2.performLayout with the
 * measurables and the placeables map that ConstraintMeasurePolicy filled while measuring, so it
 * only makes sense after that measure call.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class ConstraintPlacementAction(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) {
            scope.performLayout(
                measurables,
                placeableMap,
            )
        }
    }
}
