/*
 * Positions one composable 64dp below the image's bottom edge and 21dp in from the parent's start
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout5(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Both offsets are fixed dp values, so the position does not scale with the parent's size.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(image.bottom, margin = 64.dp)
            start.linkTo(parent.start, margin = 21.dp)
        }
    }
}
