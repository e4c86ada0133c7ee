/*
 * Copies an element's offset inside its parent and its pixel size into two states on each call, so
 * code that maps 0–1 image coordinates to pixels reads the current bounds.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

private class UpdateImageBounds(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        imagePosition.value = it.positionInParent()
        imageSize.value = it.size
    }
}
