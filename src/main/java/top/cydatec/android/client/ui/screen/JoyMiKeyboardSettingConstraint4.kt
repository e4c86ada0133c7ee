/*
 * Constraint block sharing Constraint3's 60dp start inset from the parent, but its top sits
 * further down, 90dp below the reference's bottom.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint4(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(item.bottom, 90.dp)
            start.linkTo(parent.start, 60.dp)
        }
    }
}
