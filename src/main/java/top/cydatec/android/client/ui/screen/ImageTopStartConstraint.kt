/*
 * Places an element 64dp below the referenced image and 85dp from the parent's start edge. These
 * margins are fixed, with no layout-variant switch.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageTopStartConstraint(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, 64.dp)
        scope.start.linkTo(scope.parent.start, 85.dp)
    }

}
