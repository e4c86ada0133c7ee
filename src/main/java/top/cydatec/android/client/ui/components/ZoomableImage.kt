/*
 * Keeps a zoom factor and pan offset in remembered state, changes them from pinch and pan gestures
 * and from double taps, and applies them through a graphics layer. Layout size stays the same;
 * only the drawn picture scales and moves.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * Image loaded from dataUrl that can be pinched (1x to 5x) and panned while zoomed; a double tap
 * resets it. onZoomStatus reports whether the image is zoomed in.
 */
@Composable
fun ZoomableImage(
    dataUrl: String,
    modifier: Modifier = Modifier,
    onZoomStatus: (Boolean) -> Unit = {},
) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Each gesture step multiplies the scale and clamps it, so at 4x a zoomChange of 1.5 gives 6,
    // held at 5.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 5f)
        // Pan accumulates only while zoomed; back at 1x the offset returns to zero and the picture
        // recentres.
        offset = if (scale > 1f) offset + panChange else Offset.Zero
        // Called on every gesture step, not only when the zoomed state changes.
        onZoomStatus(scale > 1f)
    }
    // graphicsLayer comes after both input modifiers, so gestures are detected on the unscaled
    // bounds.
    AsyncImage(
        model = dataUrl,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // pointerInput keyed on Unit keeps this detector for the composable's whole
                // lifetime.
                detectTapGestures(onDoubleTap = {
                    scale = 1f
                    offset = Offset.Zero
                    onZoomStatus(false)
                })
            }
            .transformable(transformState)
            .graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = offset.x,
                translationY = offset.y,
            ),
    )
}
