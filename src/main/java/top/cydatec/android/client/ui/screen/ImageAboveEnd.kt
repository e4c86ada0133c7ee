/*
 * Places a composable with its bottom 15 dp above the image's top and its end 26 dp in from the
 * parent's end, gone margins zero.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageAboveEnd(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.bottom.linkTo(image.top, 15.dp, 0.dp)
        controller.end.linkTo(controller.parent.end, 26.dp, 0.dp)
    }
}
