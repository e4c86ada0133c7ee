/*
 * Places an element just below the referenced image, inset from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片下方起始偏移60约束 */
internal class KeyBelowImageStartOffset60(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // The 60dp start inset matches KeyBelowImageStartLower, so both start edges line up, while
        // this one sits only 25dp below the image.
        constrainAs.top.linkTo(image.bottom, margin = 25.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 60.dp)
    }
}
