/*
 * Constraint block centering a composable on both axes within its parent.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

internal object CenterToParent : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) { scope.centerTo(scope.parent) }
}
