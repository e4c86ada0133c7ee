/*
 * Aligns a composable's top 13 dp below the image's top and its end 14 dp in from the parent's
 * end, with zero gone margins.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageTopEnd(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.top.linkTo(image.top, 13.dp, 0.dp)
        controller.end.linkTo(controller.parent.end, 14.dp, 0.dp)
    }
}
