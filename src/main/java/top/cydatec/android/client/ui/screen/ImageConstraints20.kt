/*
 * Left-right mirror of ImageConstraints19: 40dp above the image, but 135dp from the parent's end
 * edge instead of its start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints20(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            bottom.linkTo(image.top, 40.dp)
            end.linkTo(parent.end, 135.dp)
        }
    }

}
