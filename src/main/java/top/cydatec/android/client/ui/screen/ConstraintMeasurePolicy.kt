/*
 * Measures the children by passing the constraints, layout direction and constraint set to the
 * Measurer2. It then reports the resulting width and height and leaves placement to a
 * PlacementLayout that shares the same placeable map. Both state values are read during measure,
 * so a change to either invalidates this measurement. Toggling the boolean state, as
 * RemeasureRequest does, therefore forces a new measure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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

import java.util.LinkedHashMap

private class ConstraintMeasurePolicy(
    private val contentTracker: MutableState<Any?>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        contentTracker.value  // read so that content changes trigger a re-measure
        // A fresh map is made for each pass. performMeasure fills it with each child's Placeable,
        // and the placement block reads it back, so both must get this same instance.
        val materialKey = LinkedHashMap<Measurable, Placeable>()
        val performMeasure = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            materialKey, 
            optimizationLevel
        )
        remeasureRequesterState.value
        return layout(
            width = performMeasure.width,
            height = performMeasure.height,
            placementBlock = PlacementLayout(measurer, measurables, placeableMap = materialKey)
        )
    }
}
