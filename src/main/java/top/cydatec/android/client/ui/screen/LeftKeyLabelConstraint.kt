/*
 * Constraint block that puts a label 13 dp below the left key image's bottom edge and 14 dp in
 * from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class LeftKeyLabelConstraint(
    private val leftKeyImage: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = leftKeyImage.bottom, margin = 13.dp)
        start.linkTo(anchor = parent.start, margin = 14.dp)
    }
}
