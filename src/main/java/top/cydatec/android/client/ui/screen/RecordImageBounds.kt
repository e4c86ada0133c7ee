/*
 * Layout callback that stores the image's offset within its parent and its pixel size in shared
 * state. DrawTurboLines reads that state to map relative key points onto the canvas.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

internal class RecordImageBounds(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        imagePosition.value = layoutCoordinates.positionInParent()
        imageSize.value = layoutCoordinates.size
    }
}
