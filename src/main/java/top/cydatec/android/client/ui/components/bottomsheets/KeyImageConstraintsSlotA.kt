/*
 * Ties a composable's top and start edges to the image, 36.5 dp below the image's top and 93.5 dp
 * in from its start edge.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class KeyImageConstraintsSlotA(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.top, 36.5f.dp)
        constrainScope.start.linkTo(image.start, 93.5f.dp)
    }
}
