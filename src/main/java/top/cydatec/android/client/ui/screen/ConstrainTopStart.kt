/*
 * Anchors an element 64dp below image and 85dp from the parent's start, with fixed margins that do
 * not depend on any layout mode.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainTopStart(
  private val image: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
  override fun invoke(it: ConstrainScope) {
    it.top.linkTo(image.bottom, margin = 64.dp)
    it.start.linkTo(it.parent.start, margin = 85.dp)
  }
}
