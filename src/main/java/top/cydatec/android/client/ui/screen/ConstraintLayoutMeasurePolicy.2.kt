/*
 * Measures a constraint layout's children in one pass. The measurer solves the constraint set
 * against the incoming constraints and records each child's Placeable in a map. The placement
 * block then reads that map to position the children. Two shared states are read during the pass
 * so that content changes or remeasure requests invalidate it.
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

class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Starts empty on every pass and is filled by performMeasure. ConstraintLayoutPlacement
        // later reads it, so measuring must finish before layout is built.
        val measureMap = LinkedHashMap<Measurable, Placeable>()
        // Reading the state makes content changes trigger a new measure pass.
        contentTracker.value
        // Returns the solved size of the whole layout; layout direction and optimization level are
        // passed through to the solver.
        val size = measurer.performMeasure(
            constraints,
            this.layoutDirection,
            constraintSet,
            measurables,
            measureMap,
            optimizationLevel,
        )
        // Reading the state lets a remeasure request trigger a new measure pass.
        remeasureRequesterState.value

        // The reported width and height come directly from the solver's result, not from the
        // incoming constraints.
        return layout(
            size.width,
            size.height,
            placementBlock = ConstraintLayoutPlacement(measurer, measurables, measureMap),
        )
    }
}
