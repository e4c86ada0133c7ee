/*
 * Constraint block for one settings element. Its top sits 64dp below the reference's bottom, and
 * its start sits 21dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint5(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.bottom, 64.dp)
            start.linkTo(parent.start, 21.dp)
        }
    }
}
