/*
 * Places an element below the image and against the parent's end. The margins depend on
 * isXboxLayout: 58dp below and 21dp from the end when it is true, otherwise 92dp and 60dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageEndConstraintDefault(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : Function1<ConstrainScope, Unit> {

    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(anchor = image.bottom, margin = if (isXboxLayout) 58.dp else 92.dp)
        scope.end.linkTo(anchor = scope.parent.end, margin = if (isXboxLayout) 21.dp else 60.dp)
    }
}
