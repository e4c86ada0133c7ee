/*
 * Centers an element on both axes within its parent, using one shared stateless object instance.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

/**
 * 约束：居中于父容器
 */
object CenterToParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerTo(constrainAs.parent)
    }
}
