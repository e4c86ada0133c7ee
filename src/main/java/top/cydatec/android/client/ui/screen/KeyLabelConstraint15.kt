/*
 * Sets a label's top 8dp below the image's bottom and its start 170dp in from the parent's start,
 * so horizontal placement ignores the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint15(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = 8.dp)
        scope.start.linkTo(scope.parent.start, margin = 170.dp)
    }
}
