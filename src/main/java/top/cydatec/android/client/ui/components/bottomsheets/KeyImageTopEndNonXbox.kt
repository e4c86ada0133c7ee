/*
 * Ties a composable to the image's top and end edges. When isXboxLayout is true it sits 39 dp down
 * and 91 dp in from the end, otherwise 64 and 120.5.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class KeyImageTopEndNonXbox(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        // takeIf gives null when the flag is false, and then the elvis picks the second offset.
        constrainScope.top.linkTo(image.top, 39.0f.dp.takeIf { isXboxLayout } ?: 64.0f.dp)
        constrainScope.end.linkTo(image.end, 91.0f.dp.takeIf { isXboxLayout } ?: 120.5f.dp)
    }
}
