/*
 * Links an element's top below the referenced image and its end to the parent's end. The margins
 * depend on isXboxLayout.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageTopEndConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        // For example, the Xbox layout gives 92dp below the image and 60dp from the parent end;
        // otherwise it is 58dp and 21dp.
        scope.top.linkTo(image.bottom, if (isXboxLayout) 92.dp else 58.dp)
        scope.end.linkTo(scope.parent.end, if (isXboxLayout) 60.dp else 21.dp)
    }

}
