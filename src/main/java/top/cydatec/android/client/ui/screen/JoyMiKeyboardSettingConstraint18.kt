/*
 * Constraint block for one settings element. Its bottom sits 67dp above the reference's top, and
 * its end sits 12dp in from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint18(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(item.top, 67.dp)
            end.linkTo(parent.end, 12.dp)
        }
    }
}
