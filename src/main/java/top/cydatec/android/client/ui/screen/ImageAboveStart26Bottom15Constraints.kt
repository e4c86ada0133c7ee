/*
 * Constrains a composable so its bottom sits 15dp above the image's top edge and its start sits
 * 26dp from the parent's start, which keeps it above and left-aligned.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageAboveStart26Bottom15Constraints(
    private val image: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraints: ConstrainScope) {
        with(constraints) {
            bottom.linkTo(image.top, 15.dp)
            start.linkTo(parent.start, 26.dp)
        }
    }
}
