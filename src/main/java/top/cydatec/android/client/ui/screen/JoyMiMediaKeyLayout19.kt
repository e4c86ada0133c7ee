/*
 * Positions one composable 40dp above the image's top edge and 135dp in from the parent's start
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout19(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Mirrors JoyMiMediaKeyLayout20, which uses the end edge instead.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            bottom.linkTo(image.top, margin = 40.dp)
            start.linkTo(parent.start, margin = 135.dp)
        }
    }
}
