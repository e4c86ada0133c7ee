/*
 * Pins a view below image and against the parent's end, with 58 dp top and 21 dp end margins for
 * the Xbox layout and 92 dp and 60 dp otherwise, the reverse of ImageTopEndConstraint.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageTopEndAltConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(image.bottom, (if (isXboxLayout) 58f else 92f).dp)
        end.linkTo(parent.end, (if (isXboxLayout) 21f else 60f).dp)
    }
}
