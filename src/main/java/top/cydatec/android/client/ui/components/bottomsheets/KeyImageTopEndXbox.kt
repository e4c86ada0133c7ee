/*
 * Ties a composable to the image's top and end edges. The offsets are swapped from
 * KeyImageTopEndNonXbox: 64 and 120.5 dp when isXboxLayout is true, otherwise 39 and 91.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class KeyImageTopEndXbox(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.top, 64.0f.dp.takeIf { isXboxLayout } ?: 39.0f.dp)
        constrainScope.end.linkTo(image.end, 120.5f.dp.takeIf { isXboxLayout } ?: 91.0f.dp)
    }
}
