/*
 * Pins an element's top below image and its end to the parent's end; isXboxLayout true gives 58dp
 * top and 98dp end margins, false gives 29dp and 60dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainTopEndWideByLayout(
  private val image: ConstrainedLayoutReference,
  private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
  override fun invoke(it: ConstrainScope) {
    it.top.linkTo(image.bottom, margin = if (isXboxLayout) 58.dp else 29.dp)
    it.end.linkTo(it.parent.end, margin = if (isXboxLayout) 98.dp else 60.dp)
  }
}
