/*
 * Places an element 64dp below the image and 85dp from the parent's start. Unlike the end-side
 * variants, its margins are fixed and take no layout flag.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageStartConstraint(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {

    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(anchor = image.bottom, margin = 64.dp)
        scope.start.linkTo(anchor = scope.parent.start, margin = 85.dp)
    }
}
