/*
 * Placement block for ConstraintMeasurePolicy's layout: Measurer2.performLayout positions the
 * children using the Placeables that placeableMap received during measurement, so it only works
 * after that measure pass.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

/** 使用 Measurer2.performLayout 放置已测量的子项。 */
internal class PlacementLayout(
  private val measurer: Measurer2,
  private val measurables: List<Measurable>,
  private val placeableMap: MutableMap<Measurable, Placeable?>,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(placementScope: Placeable.PlacementScope) {
    with(measurer) { placementScope.performLayout(measurables, placeableMap) }
  }
}
