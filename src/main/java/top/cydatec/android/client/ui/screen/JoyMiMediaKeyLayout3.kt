/*
 * Positions one composable 25dp below the image's bottom edge and 60dp in from the parent's start
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMediaKeyLayout3(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Shares its start offset with JoyMiMediaKeyLayout4, so the two line up in one column.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(image.bottom, margin = 25.dp)
            start.linkTo(parent.start, margin = 60.dp)
        }
    }
}
