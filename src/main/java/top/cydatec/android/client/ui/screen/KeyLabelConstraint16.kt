/*
 * Sets a label's top 8dp below the image's bottom and its end 135dp in from the parent's end, so
 * horizontal placement ignores the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyLabelConstraint16(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = 8.dp)
        scope.end.linkTo(scope.parent.end, margin = 135.dp)
    }
}
