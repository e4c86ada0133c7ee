/*
 * Places one composable beside the image, vertically centred on it, with its end edge 8dp before
 * the image's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout23(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Only the image is referenced, so the parent edges do not affect this position.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            centerVerticallyTo(image)
            end.linkTo(image.start, margin = 8.dp)
        }
    }
}
