/*
 * Pins an element's top below image and its end to the parent's end, with margins swapped against
 * ConstrainTopEndByLayout: Xbox layout gets 58dp and 21dp, otherwise 92dp and 60dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainTopEndByLayoutInverse(
  private val image: ConstrainedLayoutReference,
  private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
  override fun invoke(it: ConstrainScope) {
    it.top.linkTo(image.bottom, margin = if (isXboxLayout) 58.dp else 92.dp)
    it.end.linkTo(it.parent.end, margin = if (isXboxLayout) 21.dp else 60.dp)
  }
}
