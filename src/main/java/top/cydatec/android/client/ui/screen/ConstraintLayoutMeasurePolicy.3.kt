/*
 * Measures a constraint layout's children through the measurer and then places them.
 * performMeasure computes the container size and fills the placeables map, which performLayout
 * later reads, so both calls must share the same map.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

private class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<*>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val placeables = mutableMapOf<Measurable, Placeable>()
        // The value is unused. The read makes a change to the tracked content re-run this measure
        // pass.
        contentTracker.value
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeables,
            optimizationLevel,
        )
        // This flag is read for the same reason: toggling it forces another measure pass.
        remeasureRequesterState.value
        return layout(size.width, size.height) {
            // Placement reuses the placeables filled in during measurement instead of measuring
            // again.
            with(measurer) { performLayout(measurables, placeables) }
        }
    }
}
