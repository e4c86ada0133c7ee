/*
 * Centers an element in its parent on both axes, for use as a ConstraintLayout constraint block.
 */
package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

private class CenterInParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerTo(constrainAs.parent)
    }
}
