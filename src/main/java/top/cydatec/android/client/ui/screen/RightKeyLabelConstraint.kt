/*
 * Constraint block that puts a label 13 dp below the right key image's bottom edge and 14 dp in
 * from the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class RightKeyLabelConstraint(
    private val rightKeyImage: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = rightKeyImage.bottom, margin = 13.dp)
        end.linkTo(anchor = parent.end, margin = 14.dp)
    }
}
