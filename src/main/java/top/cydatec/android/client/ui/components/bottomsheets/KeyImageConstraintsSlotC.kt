/*
 * Places a composable 67.5 dp below the image's top and 62.5 dp in from its start edge, in the
 * same row as slot D.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class KeyImageConstraintsSlotC(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.top, 67.5f.dp)
        constrainScope.start.linkTo(image.start, 62.5f.dp)
    }
}
