/*
 * Places an element below the image with a 92dp gap, 40dp in from the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints2(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    /**
     * Each invocation adds the same two links, and nothing is stored between calls.
     */
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            top.linkTo(image.bottom, 92.dp)
            end.linkTo(parent.end, 40.dp)
        }
    }

}
