/*
 * Vertically centers a composable on the image and puts its end 8 dp before the image's start,
 * beside the image on its start side.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageEndSpacing(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.centerVerticallyTo(image)
        controller.end.linkTo(image.start, 8.dp, 0.dp)
    }
}
