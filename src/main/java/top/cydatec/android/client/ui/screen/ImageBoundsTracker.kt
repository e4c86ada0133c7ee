/*
 * Copies an element's position and size from fresh LayoutCoordinates into two caller-owned
 * MutableState holders. It holds no state of its own, so the holders always reflect the most
 * recent layout pass.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

/**
 * 图片边界追踪器
 *
 * 负责追踪和更新图片在布局中的位置和尺寸信息。
 *
 * @property imagePosition 图片位置的可变状态
 * @property imageSize 图片尺寸的可变状态
 */
class ImageBoundsTracker(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {

    /**
     * 当布局坐标变化时调用，更新图片的位置和尺寸信息
     *
     * @param coords 布局坐标，包含位置和尺寸信息
     */
    override fun invoke(coords: LayoutCoordinates) {
        // The position is relative to the direct parent and given in pixels, so any reader must
        // work in that parent's coordinate space.
        imagePosition.value = coords.positionInParent()
        imageSize.value = coords.size
    }

}
