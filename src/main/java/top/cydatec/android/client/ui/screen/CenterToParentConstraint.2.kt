/*
 * Centers a ConstraintLayout child on its parent, horizontally and vertically, by linking it to
 * the parent with centerTo.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

// 居中到父容器
internal object CenterToParentConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.centerTo(scope.parent)
    }
}
