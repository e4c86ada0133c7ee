/*
 * Constrains a composable so its top is 64dp below the image's bottom edge and its start is 85dp
 * from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowStart85Top64Constraints(
    private val image: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraints: ConstrainScope) {
        with(constraints) {
            top.linkTo(image.bottom, 64.dp)
            start.linkTo(parent.start, 85.dp)
        }
    }
}
