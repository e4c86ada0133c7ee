/*
 * Positions one composable 92dp below the image's bottom edge and 40dp in from the parent's end
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout2(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Top is tied to the image's bottom, so the composable follows the image vertically.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(image.bottom, margin = 92.dp)
            end.linkTo(parent.end, margin = 40.dp)
        }
    }
}
