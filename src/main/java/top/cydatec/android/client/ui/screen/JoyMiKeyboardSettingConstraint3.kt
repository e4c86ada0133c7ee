/*
 * Constraint block for one settings element. Its top sits 25dp below the reference's bottom, and
 * its start sits 60dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint3(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.bottom, 25.dp)
            start.linkTo(parent.start, 60.dp)
        }
    }
}
