/*
 * Places an element below the image and against the parent's end. The margins swap the default
 * variant's pairs: 92dp and 60dp when isXboxLayout is true, otherwise 58dp and 21dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageEndConstraintXbox(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : Function1<ConstrainScope, Unit> {

    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(anchor = image.bottom, margin = if (isXboxLayout) 92.dp else 58.dp)
        scope.end.linkTo(anchor = scope.parent.end, margin = if (isXboxLayout) 60.dp else 21.dp)
    }
}
