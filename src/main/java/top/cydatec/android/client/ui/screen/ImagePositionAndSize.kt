/*
 * On each layout callback, stores the image's position relative to its parent and its pixel size
 * in the given states, so drawing code can map fractional points onto the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

/**
 * Updates the position and size when the image layout changes.
 */
internal class ImagePositionAndSize(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        imagePosition.value = it.positionInParent()
        imageSize.value = it.size
    }
}
