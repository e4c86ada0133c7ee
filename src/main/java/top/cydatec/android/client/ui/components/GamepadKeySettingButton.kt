/*
 * Draws a gamepad key as a settings button from one GamepadKeyButtonType: a background image, the
 * key's name centred on it, and an optional overlay for a changed key. All layout and content come
 * from that value, so the composable keeps no state of its own. Two previews render it for a
 * shoulder key and a face key.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R

@Composable
fun GamepadKeySettingButton(
    modifier: Modifier = Modifier,
    gamepadKeyButtonType: GamepadKeyButtonType
) {
    // Children of this Box are drawn in order, so the background image sits under the label and
    // the overlay sits on top of both.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // contentDescription is null, so accessibility services skip this image and only the Text
        // carries the key's name.
        Image(
            painter = painterResource(gamepadKeyButtonType.keyBgImage),
            contentDescription = null
        )
        // keyContentOffset holds plain floats that are read as dp: the label is centred, then
        // shifted, so Offset(0f, -5f) puts it 5 dp above centre.
        Text(
            text = gamepadKeyButtonType.keyName,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(
                    x = gamepadKeyButtonType.keyContentOffset.x.dp,
                    y = gamepadKeyButtonType.keyContentOffset.y.dp,
                ),
            color = Color(0xFF282425),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        // The overlay is drawn only when both changeKeyName and changeKeyBgImage are set. If
        // either is null, only the base image and label show. It sits at changeKeyAlignment, moved
        // by changeKeyOffset.
        if (gamepadKeyButtonType.changeKeyName != null && gamepadKeyButtonType.changeKeyBgImage != null) {
            // The overlay is aligned within the outer Box, so its position is relative to the
            // whole button, not to the label.
            Box(
                modifier = Modifier
                    .align(gamepadKeyButtonType.changeKeyAlignment)
                    .offset(
                        x = gamepadKeyButtonType.changeKeyOffset.x.dp,
                        y = gamepadKeyButtonType.changeKeyOffset.y.dp,
                    ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(gamepadKeyButtonType.changeKeyBgImage),
                    contentDescription = null
                )
                // The change icon, where one is set, stands in for the change name.
                gamepadKeyButtonType.changeKeyIcon?.let {
                    Image(painter = painterResource(it), contentDescription = null)
                } ?: Text(
                    text = gamepadKeyButtonType.changeKeyName,
                    color = Color(0xFF282425),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Preview
@Composable
fun GamepadKeySettingButtonPreviewL2() {
    // Only keyName and keyBgImage are given; every other field keeps its default.
    GamepadKeySettingButton(
        gamepadKeyButtonType = GamepadKeyButtonType(
            keyName = "L2",
            keyBgImage = R.drawable.ic_gamepad_key_l2,
        )
    )
}

@Preview
@Composable
fun GamepadKeySettingButtonPreviewA() {
    // Passing keyContentOffset here means that, unlike in the L2 preview, the label is drawn 5 dp
    // above the centre of the image.
    GamepadKeySettingButton(
        gamepadKeyButtonType = GamepadKeyButtonType(
            keyName = "A",
            keyBgImage = R.drawable.ic_gamepad_key_abxy,
            keyContentOffset = Offset(x = 0f, y = -5f)
        )
    )
}
