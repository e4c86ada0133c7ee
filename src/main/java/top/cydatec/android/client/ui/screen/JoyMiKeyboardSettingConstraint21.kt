/*
 * Constraint block for one settings element. Its top sits 8dp below the reference's bottom, and
 * its start sits 170dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint21(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.bottom, 8.dp)
            start.linkTo(parent.start, 170.dp)
        }
    }
}
