/*
 * Centers a composable in its parent on both axes; as a stateless object, it is one shared
 * instance.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

/**
 * 将组件居中约束到父容器
 *
 * 使用ConstraintLayout API，将组件在水平和垂直方向都居中于父容器
 */
object ConstraintCenterToParent : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.centerTo(scope.parent)
    }
}
