/*
 * Places a composable with its top 8 dp below the image's bottom and its start 170 dp in from the
 * parent's start, gone margins zero.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageBelowStart(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.top.linkTo(image.bottom, 8.dp, 0.dp)
        controller.start.linkTo(controller.parent.start, 170.dp, 0.dp)
    }
}
