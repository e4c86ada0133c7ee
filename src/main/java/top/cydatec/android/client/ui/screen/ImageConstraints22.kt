/*
 * Left-right mirror of ImageConstraints21: 8dp below the image, 170dp in from the parent's end
 * edge instead of its start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints22(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            top.linkTo(image.bottom, 8.dp)
            end.linkTo(parent.end, 170.dp)
        }
    }

}
