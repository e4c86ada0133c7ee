/*
 * Constraint block for one settings element. Its top sits 13dp below the reference's top, not its
 * bottom, and its end sits 14dp from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint24(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.top, 13.dp)
            end.linkTo(parent.end, 14.dp)
        }
    }
}
