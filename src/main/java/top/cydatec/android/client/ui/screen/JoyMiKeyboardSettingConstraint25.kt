/*
 * Constraint block mirroring Constraint24 on the start side. Its top sits 13dp below the
 * reference's top, and its start sits 14dp from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint25(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.top, 13.dp)
            start.linkTo(parent.start, 14.dp)
        }
    }
}
