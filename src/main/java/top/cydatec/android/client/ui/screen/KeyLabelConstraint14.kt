/*
 * Mirrors KeyLabelConstraint13: the bottom sits 40dp above the image's top and the end sits 135dp
 * in from the parent's end, not from the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint14(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 40.dp)
        scope.end.linkTo(scope.parent.end, margin = 135.dp)
    }
}
