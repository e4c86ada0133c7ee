/*
 * Mirrors KeyLabelConstraint15: the top sits 8dp below the image's bottom and the end sits 170dp
 * in from the parent's end, not from the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint17(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = 8.dp)
        scope.end.linkTo(scope.parent.end, margin = 170.dp)
    }
}
