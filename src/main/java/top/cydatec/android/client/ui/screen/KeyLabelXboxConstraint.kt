/*
 * Places a label below the image and in from the parent's end, with margins picked by
 * isXboxLayout. When the flag is true the label sits 92dp below and 60dp in; when false it sits
 * 58dp below and 21dp in. The flag is fixed when the object is constructed.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

// 按键标签的约束，边距随 Xbox 布局变化
internal class KeyLabelXboxConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = if (isXboxLayout) 92.dp else 58.dp)
        scope.end.linkTo(scope.parent.end, margin = if (isXboxLayout) 60.dp else 21.dp)
    }
}
