/*
 * Constraint block mirroring Constraint21 on the end side. Its top sits 8dp below the reference's
 * bottom, and its end sits 170dp from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint22(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.bottom, 8.dp)
            end.linkTo(parent.end, 170.dp)
        }
    }
}
