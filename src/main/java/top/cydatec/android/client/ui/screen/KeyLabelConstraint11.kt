/*
 * Sets a label's bottom 15dp above the image's top and its end 26dp in from the parent's end, so
 * horizontal placement ignores the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint11(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 15.dp)
        scope.end.linkTo(scope.parent.end, margin = 26.dp)
    }
}
