/*
 * Positions one composable 40dp above the image's top edge and 135dp in from the parent's end
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout20(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Mirrors JoyMiMediaKeyLayout19, which uses the start edge instead.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            bottom.linkTo(image.top, margin = 40.dp)
            end.linkTo(parent.end, margin = 135.dp)
        }
    }
}
