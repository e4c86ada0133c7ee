/*
 * Constraint lambda that centers an element both horizontally and vertically inside its parent
 * layout.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

/** 居中到父容器约束 */
internal object CenterToParentConstraint : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerTo(constrainAs.parent)
    }
}
