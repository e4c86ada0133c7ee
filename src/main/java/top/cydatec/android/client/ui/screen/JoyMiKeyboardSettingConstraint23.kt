/*
 * Constraint block that centres an element vertically on the reference. Its end is placed 8dp
 * before the reference's start, so it sits beside the reference.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint23(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            centerVerticallyTo(item)
            end.linkTo(item.start, 8.dp)
        }
    }
}
