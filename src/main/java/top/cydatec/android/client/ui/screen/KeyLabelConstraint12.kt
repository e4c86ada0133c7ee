/*
 * Mirrors KeyLabelConstraint10 on the other side: the bottom sits 67dp above the image's top and
 * the end sits 12dp in from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint12(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 67.dp)
        scope.end.linkTo(scope.parent.end, margin = 12.dp)
    }
}
