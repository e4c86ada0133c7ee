/*
 * Draws a gamepad picture with a light layer stacked on top, tinting the light with a color and
 * fading it by a brightness level. The base image is drawn first, so the light image lands above
 * it. Both sit in an inner box centered in a full-width outer box. Passing null for either image
 * id skips that layer.
 */
package top.cydatec.android.client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import top.cydatec.android.client.R

@Composable
fun GamepadLightDisplayLayer(
    modifier: Modifier = Modifier,
    @DrawableRes imageId: Int? = R.drawable.gamepad_1002_2016_nolight,
    @DrawableRes lightImageId: Int? = R.drawable.gamepad_1002_2016_light,
    color: Color = Color.Red,
    brightness: Int = 255
) {
    Box(
        modifier = modifier.fillMaxWidth()
    ) {
        // Box stacks its children in order, so both images share one origin and overlap.
        Box(modifier = Modifier.align(Alignment.Center)) {
            imageId?.let {
                Image(
                    painter = painterResource(id = it),
                    contentDescription = null,
                )
            }

            lightImageId?.let {
                // The alpha maps brightness from 0..255 to 0..1, so 128 gives about 0.5. The tint
                // recolors the image's visible pixels but keeps its shape.
                Image(
                    painter = painterResource(id = it),
                    contentDescription = null,
                    modifier = Modifier
                        .alpha(alpha = brightness / 255.0f),
                    colorFilter = ColorFilter.tint(
                        color = color,
                    )
                )
            }
        }
    }
}

// region Preview

@Preview(showBackground = true)
@Composable
fun GamepadLightDisplayLayerPreview() {
    GamepadLightDisplayLayer()
}

// endregion Preview
