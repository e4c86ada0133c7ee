/*
 * Pins a view below image and against the parent's end. When isXboxLayout is true the margins are
 * 92 dp top and 60 dp end, otherwise 58 dp and 21 dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageTopEndConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(image.bottom, (if (isXboxLayout) 92f else 58f).dp)
        end.linkTo(parent.end, (if (isXboxLayout) 60f else 21f).dp)
    }
}
