/*
 * Constrains an element below an image and against the parent's end, with margins that depend on
 * the Xbox layout flag.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageAnchorLinkA(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope): Unit = with(constrainAs) {
        // True gives a 92dp top margin and a 60dp end margin; false gives 58dp and 21dp.
        top.linkTo(image.bottom, margin = if (isXboxLayout) 92.dp else 58.dp)
        end.linkTo(parent.end, margin = if (isXboxLayout) 60.dp else 21.dp)
    }
}
