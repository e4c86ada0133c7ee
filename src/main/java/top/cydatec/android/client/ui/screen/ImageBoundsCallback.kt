/*
 * Copies an image's layout result into two shared Compose states for a callback that receives
 * LayoutCoordinates. The stored position and size have the same types that KeyLinesDrawer takes to
 * map relative points onto the image.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

/**
 * 图片边界布局回调函数，记录图片的显示位置和尺寸
 */
class ImageBoundsCallback(
    private val imagePosition: MutableState<Offset>, // 图片在容器中的位置状态
    private val imageSize: MutableState<IntSize>     // 图片的尺寸状态
) : (LayoutCoordinates) -> Unit {

    override fun invoke(it: LayoutCoordinates) {
        // 更新图片的位置和尺寸信息
        imagePosition.value = it.positionInParent()
        // The position is relative to the direct parent, so any offsets combined with it must be
        // in that same parent's coordinate space.
        imageSize.value = it.size
    }
}
