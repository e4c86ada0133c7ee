/*
 * Constraint block that stacks a composable directly above the KL1 reference while aligning it
 * horizontally with the image's start side.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectKL1BottomImageStart(
	private val KL1: ConstrainedLayoutReference,
	private val image: ConstrainedLayoutReference
) :
	(ConstrainScope) -> Unit {
	override fun invoke(ref: ConstrainScope) {
		with(ref) {
			// The bottom edge sits 4dp above KL1's top, and the start edge sits 8dp in from the
			// image's start edge.
			bottom.linkTo(KL1.top, margin = 4.dp)
			start.linkTo(image.start, margin = 8.dp)
		}
	}

}
