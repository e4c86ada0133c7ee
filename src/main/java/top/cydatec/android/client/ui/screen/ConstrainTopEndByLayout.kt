/*
 * Pins an element's top below image and its end to the parent's end; isXboxLayout true gives 92dp
 * and 60dp margins, false gives 58dp and 21dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainTopEndByLayout(
  private val image: ConstrainedLayoutReference,
  private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
  override fun invoke(it: ConstrainScope) {
    it.top.linkTo(image.bottom, margin = if (isXboxLayout) 92.dp else 58.dp)
    it.end.linkTo(it.parent.end, margin = if (isXboxLayout) 60.dp else 21.dp)
  }
}
