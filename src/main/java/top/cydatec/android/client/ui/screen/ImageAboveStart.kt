/*
 * Places a composable with its bottom 67 dp above the image's top and its start 12 dp in from the
 * parent's start, gone margins zero.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageAboveStart(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.bottom.linkTo(image.top, 67.dp, 0.dp)
        controller.start.linkTo(controller.parent.start, 12.dp, 0.dp)
    }
}
