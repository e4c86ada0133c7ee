/*
 * Measures a constraint layout by handing every child to Measurer2, then returns a layout whose
 * placement step uses the same measurer. Inside measure it reads two boolean states, so flipping
 * either one invalidates this pass. RemeasureRequestAction flips the second one. Placeables exist
 * only in a map created for each call, which ConstraintPlacementAction later consumes.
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

import java.util.LinkedHashMap

internal class ConstraintMeasurePolicy(
    private val contentTracker: MutableState<Boolean>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // A fresh map on every pass is filled by performMeasure and read by the placement block,
        // so each layout places exactly what this pass measured.
        val placeableMap = LinkedHashMap<Measurable, Placeable>()

        // Read so that content changes trigger a remeasure
        contentTracker.value

        val layoutSize = with(measurer) {
            performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                placeableMap,
                optimizationLevel,
            )
        }

        // Read so that remeasure requests are observed
        remeasureRequesterState.value

        // The width and height come straight from the size that performMeasure reports, and the
        // children are positioned later, when the returned block runs.
        return layout(
            width = layoutSize.width,
            height = layoutSize.height,
            placementBlock = ConstraintPlacementAction(
                measurer = measurer,
                measurables = measurables,
                placeableMap = placeableMap,
            ),
        )
    }
}
