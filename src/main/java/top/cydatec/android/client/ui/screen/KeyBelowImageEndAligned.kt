/*
 * Places an element below the referenced image, near the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片下方结束对齐约束 */
internal class KeyBelowImageEndAligned(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // Anchoring the top edge to the image bottom keeps the element below the image however
        // tall the image becomes.
        constrainAs.top.linkTo(image.bottom, margin = 30.dp)
        constrainAs.end.linkTo(constrainAs.parent.end, margin = 40.dp)
    }
}
