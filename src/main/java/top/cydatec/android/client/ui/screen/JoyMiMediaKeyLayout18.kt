/*
 * Positions one composable 67dp above the image's top edge and 12dp in from the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout18(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Meant as a constrainAs block, so parent is the enclosing ConstraintLayout.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            bottom.linkTo(image.top, margin = 67.dp)
            end.linkTo(parent.end, margin = 12.dp)
        }
    }
}
