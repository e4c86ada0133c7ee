/*
 * Places a composable 87.5 dp below the image's top and 93.5 dp in from its start edge, which is
 * 51 dp below slot A in the same column.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class KeyImageConstraintsSlotB(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.top, 87.5f.dp)
        constrainScope.start.linkTo(image.start, 93.5f.dp)
    }
}
