/*
 * Left-right mirror of ImageConstraints24: top 13dp below the image's top, 14dp in from the
 * parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints25(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            top.linkTo(image.top, 13.dp)
            start.linkTo(parent.start, 14.dp)
        }
    }

}
