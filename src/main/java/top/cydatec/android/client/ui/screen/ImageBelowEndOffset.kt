/*
 * Places a composable with its top 8 dp below the image's bottom and its end 170 dp in from the
 * parent's end, gone margins zero.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageBelowEndOffset(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.top.linkTo(image.bottom, 8.dp, 0.dp)
        controller.end.linkTo(controller.parent.end, 170.dp, 0.dp)
    }
}
