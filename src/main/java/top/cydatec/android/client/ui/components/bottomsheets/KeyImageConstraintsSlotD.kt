/*
 * Places a composable 67.5 dp below the image's top and 114 dp in from its start edge, which is
 * 51.5 dp beyond slot C.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class KeyImageConstraintsSlotD(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.top, 67.5f.dp)
        constrainScope.start.linkTo(image.start, 114.0f.dp)
    }
}
