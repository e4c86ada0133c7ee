/*
 * A stateless constraint block for Compose ConstraintLayout that centers the constrained item both
 * horizontally and vertically on its parent.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

/**
 * 视图居中父容器约束
 * 作用：确保目标视图在父容器中水平和垂直居中
 */
object CenterInParentConstraint : (ConstrainScope) -> Unit {
    /**
     * 应用居中约束
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerTo(constrainAs.parent)
    }
}
