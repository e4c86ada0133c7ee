/*
 * Positions one composable 13dp below the image's top edge and 14dp in from the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout24(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Mirrors JoyMiMediaKeyLayout25, which uses the start edge instead.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(image.top, margin = 13.dp)
            end.linkTo(parent.end, margin = 14.dp)
        }
    }
}
