/*
 * Constrains an element below an image and against the parent's end, using ImageAnchorLinkA's
 * margins with the Xbox cases swapped.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageAnchorLinkB(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope): Unit = with(constrainAs) {
        // True gives a 58dp top margin and a 21dp end margin; false gives 92dp and 60dp.
        top.linkTo(image.bottom, margin = if (isXboxLayout) 58.dp else 92.dp)
        end.linkTo(parent.end, margin = if (isXboxLayout) 21.dp else 60.dp)
    }
}
