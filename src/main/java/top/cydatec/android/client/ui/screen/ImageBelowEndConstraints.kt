/*
 * Places a composable below the image and against the parent's end, with gaps chosen by the flag.
 * With isXboxLayout it is 58dp below and 21dp from the end; otherwise it is 92dp below and 60dp
 * from the end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowEndConstraints(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraints: ConstrainScope) {
        with(constraints) {
            top.linkTo(image.bottom, if (isXboxLayout) 58.dp else 92.dp)
            end.linkTo(parent.end, if (isXboxLayout) 21.dp else 60.dp)
        }
    }
}
