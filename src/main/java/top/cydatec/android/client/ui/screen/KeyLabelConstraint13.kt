/*
 * Sets a label's bottom 40dp above the image's top and its start 135dp in from the parent's start,
 * so horizontal placement ignores the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint13(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 40.dp)
        scope.start.linkTo(scope.parent.start, margin = 135.dp)
    }
}
