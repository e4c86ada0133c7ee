/*
 * Places an element below the referenced image near the parent's end edge, with spacing chosen by
 * isXboxLayout.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片下方结束对齐约束（按布局） */
internal class KeyBelowImageEndAlignedByLayout(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // When isXboxLayout is true the gaps are 29dp and 60dp, otherwise 58dp and 98dp, which
        // puts it lower and further inward.
        constrainAs.top.linkTo(image.bottom, margin = if (isXboxLayout) 29.dp else 58.dp)
        constrainAs.end.linkTo(constrainAs.parent.end, margin = if (isXboxLayout) 60.dp else 98.dp)
    }
}
