/*
 * Pins a view 64 dp below image and 85 dp from the parent's start, with fixed margins because it
 * takes no layout flag.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageTopStartConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(image.bottom, 64.dp)
        start.linkTo(parent.start, 85.dp)
    }
}
