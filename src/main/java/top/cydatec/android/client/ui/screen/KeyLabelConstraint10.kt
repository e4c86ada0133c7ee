/*
 * Sets a label's bottom 67dp above the image's top and its start 12dp in from the parent's start,
 * so horizontal placement ignores the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint10(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 67.dp)
        scope.start.linkTo(scope.parent.start, margin = 12.dp)
    }
}
