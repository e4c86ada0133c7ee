/*
 * Positions one composable 8dp below the image's bottom edge and 170dp in from the parent's start
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout21(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Mirrors JoyMiMediaKeyLayout22, which uses the end edge instead.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(image.bottom, margin = 8.dp)
            start.linkTo(parent.start, margin = 170.dp)
        }
    }
}
