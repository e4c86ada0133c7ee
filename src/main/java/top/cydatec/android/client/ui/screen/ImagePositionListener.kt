/*
 * A layout callback that copies an image's position in its parent and its pixel size into two
 * Compose states. Code that reads those states recomposes or redraws when they change.
 * KeyLineDrawer takes states of these same types as its image origin and size.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

/**
 * 图片位置监听器
 * 作用：监听图片布局变化并更新图片位置和尺寸状态
 */
class ImagePositionListener(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {

    /**
     * 处理图片布局坐标变化
     * @param coordinates 布局坐标回调
     */
    override fun invoke(coordinates: LayoutCoordinates) {
        // The position is relative to the direct parent, not the window or root.
        imagePosition.value = coordinates.positionInParent()
        imageSize.value = coordinates.size
    }
}
