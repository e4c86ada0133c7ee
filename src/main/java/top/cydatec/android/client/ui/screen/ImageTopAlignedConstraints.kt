/*
 * The top is linked to the image's top edge, not its bottom, so the composable starts level with
 * the image. Its start is also kept 14dp from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 将内容顶部对齐到图片顶部下方 13dp */
private class ImageTopAlignedConstraints(
    private val image: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraints: ConstrainScope) {
        with(constraints) {
            top.linkTo(image.top, 13.dp)
            start.linkTo(parent.start, 14.dp)
        }
    }
}
