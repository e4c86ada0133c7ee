/*
 * Measures and places a constraint layout's children through a Measurer2, which solves the
 * inline-DSL constraint set at the given optimization level. performMeasure fills a placeable map,
 * and performLayout later reads it, so measure must always come before layout in a pass. Two bare
 * state reads tie remeasurement to content changes and to the remeasure flag.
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

internal class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<*>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<*>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // An insertion-ordered map that performMeasure fills and the placement block reads.
        val placeableMap = LinkedHashMap<Measurable, Placeable>()
        // Reading the states makes measurement depend on them.
        @Suppress("UNUSED_VARIABLE", "UNUSED_EXPRESSION")
        contentTracker.value
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeableMap,
            optimizationLevel,
        )
        // Reading this flag subscribes measurement to it, so RemeasureRequestAction flipping the
        // flag forces a new measure pass.
        @Suppress("UNUSED_VARIABLE", "UNUSED_EXPRESSION")
        remeasureRequesterState.value
        // The layout takes the width and height the solver returned, then places children from the
        // already-filled placeable map.
        return layout(layoutSize.width, layoutSize.height) {
            with(measurer) { this@layout.performLayout(measurables, placeableMap) }
        }
    }
}
