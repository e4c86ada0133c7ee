/*
 * Places a composable below the image. When isXboxLayout is true, its top is 92 dp under the
 * image's bottom and its end is 60 dp from the parent's end. Otherwise these are 58 dp and 21 dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageBelowEnd(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {
    override fun invoke(controller: ConstrainScope) {
        controller.top.linkTo(image.bottom, if (isXboxLayout) 92.dp else 58.dp, 0.dp)
        controller.end.linkTo(controller.parent.end, if (isXboxLayout) 60.dp else 21.dp, 0.dp)
    }
}
