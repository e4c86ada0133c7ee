/*
 * Constraint block for one settings element. Its top sits 92dp below the reference's bottom, and
 * its end sits 40dp in from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint2(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.bottom, 92.dp)
            end.linkTo(parent.end, 40.dp)
        }
    }
}
