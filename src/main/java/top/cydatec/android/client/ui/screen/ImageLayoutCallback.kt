/*
 * Layout callback that copies a node's offset within its parent and its measured pixel size into
 * two shared states, matching the imagePosition and imageSize that KeyConnectorLineDrawer accepts.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize

/** 图像布局回调 */
internal class ImageLayoutCallback(
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Writing these states makes any reader of them recompose or redraw with the new geometry.
        imagePosition.value = coordinates.positionInParent()
        imageSize.value = coordinates.size
    }
}
