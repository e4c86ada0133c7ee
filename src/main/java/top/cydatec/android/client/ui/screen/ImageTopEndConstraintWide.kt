/*
 * Links an element below the referenced image and to the parent's end edge. The Xbox layout
 * doubles both margins.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageTopEndConstraintWide(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        // For example, the Xbox layout gives 58dp below and 98dp from the end, while otherwise it
        // is 29dp and 60dp.
        scope.top.linkTo(image.bottom, if (isXboxLayout) 58.dp else 29.dp)
        scope.end.linkTo(scope.parent.end, if (isXboxLayout) 98.dp else 60.dp)
    }

}
