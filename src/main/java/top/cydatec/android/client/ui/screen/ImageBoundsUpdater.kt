/*
 * Each call copies a layout's position in its parent and its pixel size into two shared
 * MutableState holders, overwriting the previous values. KeyLinesDrawer reads both holders to map
 * key points onto the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

// 保存图片在父容器中的位置和尺寸
internal class ImageBoundsUpdater(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imagePosition.value = coordinates.positionInParent()
        imageSize.value = coordinates.size
    }
}
