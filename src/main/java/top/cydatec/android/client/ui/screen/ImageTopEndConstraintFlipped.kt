/*
 * Links an element below the image and to the parent's end. It uses the same margins as
 * ImageTopEndConstraint but swapped between the two cases.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageTopEndConstraintFlipped(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        // For example, the Xbox layout gets 58dp and 21dp, and otherwise the element gets 92dp and
        // 60dp.
        scope.top.linkTo(image.bottom, if (isXboxLayout) 58.dp else 92.dp)
        scope.end.linkTo(scope.parent.end, if (isXboxLayout) 21.dp else 60.dp)
    }

}
