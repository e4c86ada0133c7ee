/*
 * Places an element well above the referenced image, close to the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片上方起始远侧约束 */
internal class KeyAboveImageStartFar(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // The 67dp gap sits higher than the 15dp variants, and the 12dp gap keeps it nearer the
        // start edge.
        constrainAs.bottom.linkTo(image.top, margin = 67.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 12.dp)
    }
}
