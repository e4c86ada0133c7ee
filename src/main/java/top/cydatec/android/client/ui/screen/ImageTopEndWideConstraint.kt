/*
 * Pins a view below image and against the parent's end, using 58 dp top and 98 dp end margins when
 * isXboxLayout is true and 29 dp and 60 dp otherwise.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageTopEndWideConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(image.bottom, (if (isXboxLayout) 58f else 29f).dp)
        end.linkTo(parent.end, (if (isXboxLayout) 98f else 60f).dp)
    }
}
