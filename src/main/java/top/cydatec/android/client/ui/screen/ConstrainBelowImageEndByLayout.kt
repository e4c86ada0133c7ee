/*
 * Constraint block that hangs an element below the image and inset from the parent's end, with
 * margins picked by the flag: true gives 29dp down and 60dp in, false gives 58dp and 98dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainBelowImageEndByLayout(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, if (isXboxLayout) 29f.dp else 58f.dp)
        constrainAs.end.linkTo(constrainAs.parent.end, if (isXboxLayout) 60f.dp else 98f.dp)
    }
}
