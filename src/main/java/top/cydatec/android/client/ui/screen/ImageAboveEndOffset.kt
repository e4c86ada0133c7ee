/*
 * Places a composable with its bottom 40 dp above the image's top and its end 135 dp in from the
 * parent's end, gone margins zero.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageAboveEndOffset(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.bottom.linkTo(image.top, 40.dp, 0.dp)
        controller.end.linkTo(controller.parent.end, 135.dp, 0.dp)
    }
}
