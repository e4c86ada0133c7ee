/*
 * Measure policy for a constraint layout: Measurer2 solves the constraint set against the incoming
 * constraints, the layout takes the solved size, and child placement is handed to PlacementLayout.
 * The map filled during measurement is passed to that placement block, so placement reuses the
 * Placeables created here.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2
import java.util.LinkedHashMap

/** 使用 Measurer2.performMeasure 按 ConstraintSet 测量子项。 */
internal class ConstraintMeasurePolicy(
  private val contentTracker: MutableState<Any?>,
  private val measurer: Measurer2,
  private val constraintSet: ConstraintSetForInlineDsl,
  private val optimizationLevel: Int,
  private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    // performMeasure fills this with a Placeable for each measurable, and the same map goes to
    // PlacementLayout, so placement can only run after this measure pass.
    val map = LinkedHashMap<Measurable, Placeable?>()
    // Reading the states subscribes this measure pass to their changes.
    contentTracker.value
    val layoutSize: IntSize =
      this@ConstraintMeasurePolicy.measurer.performMeasure(
        constraints,
        this@measure.layoutDirection,
        constraintSet,
        measurables,
        map,
        optimizationLevel,
      )
    // Read after measuring so that flipping this state, as ConstraintRemeasureToggle does,
    // invalidates this measure pass and causes it to run again.
    remeasureRequesterState.value
    return this@measure.layout(
      layoutSize.width,
      layoutSize.height,
      placementBlock = PlacementLayout(measurer, measurables, map),
    )
  }
}
