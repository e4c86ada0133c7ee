/*
 * Positions one composable 8dp below the image's bottom edge and 170dp in from the parent's end
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout22(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Mirrors JoyMiMediaKeyLayout21, which uses the start edge instead.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(image.bottom, margin = 8.dp)
            end.linkTo(parent.end, margin = 170.dp)
        }
    }
}
