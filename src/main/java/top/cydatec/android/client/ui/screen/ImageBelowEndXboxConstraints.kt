/*
 * Places a composable below the image and against the parent's end. Its gaps are the reverse of
 * the alternate variant: with isXboxLayout it is 58dp below and 98dp from the end; otherwise it is
 * 29dp below and 60dp from the end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowEndXboxConstraints(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraints: ConstrainScope) {
        with(constraints) {
            top.linkTo(image.bottom, if (isXboxLayout) 58.dp else 29.dp)
            end.linkTo(parent.end, if (isXboxLayout) 98.dp else 60.dp)
        }
    }
}
