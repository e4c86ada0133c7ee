/*
 * Places an element above the referenced image, near the parent's start edge (left in
 * left-to-right layouts).
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片上方起始约束 */
internal class KeyAboveImageStart(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(image.top, margin = 15.dp)
        // These are the same 15dp and 26dp gaps as KeyAboveImageEnd, mirrored to the start side.
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 26.dp)
    }
}
