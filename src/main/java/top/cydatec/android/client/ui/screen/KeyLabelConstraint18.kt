/*
 * Sets a label's top 13dp below the image's top, which puts it beside the image, and its end 14dp
 * in from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint18(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.top, margin = 13.dp)
        scope.end.linkTo(scope.parent.end, margin = 14.dp)
    }
}
