/*
 * Decides whether a gamepad key is drawn as an icon or as text, and draws it. contentType reads
 * the Xbox-layout flag of the currently connected Bluetooth device and maps the key to an image
 * resource or to a title string. GamepadKeyContent calls it each time it composes, then renders a
 * Text or a tinted Image, passing on the same modifier and color. The previews exercise one icon
 * key and one text key.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey

fun GamepadKey.contentType(): KeyContentType {
    // With no connected device this is false, so the non-Xbox branch is used.
    val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false
    return when (this) {
        // The directions, capture and home map to fixed icons whatever the layout.
        GamepadKey.Up -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_up)
        GamepadKey.Down -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_down)
        GamepadKey.Left -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_left)
        GamepadKey.Right -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_right)
        GamepadKey.CAP -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_capture)
        GamepadKey.Home -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_home)
        else -> if (isXboxLayout) {
            when (this) {
                GamepadKey.Minus -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_screen)
                GamepadKey.Plus -> KeyContentType.Image(R.drawable.ic_gamepad_changekey_more)
                else -> KeyContentType.Title(this.toString(true))
            }
        } else {
            KeyContentType.Title(this.toString(false))
        }
    }
}

@Composable
fun GamepadKeyContent(
    modifier: Modifier = Modifier,
    key: GamepadKey,
    color: Color = Color(0xFF282425),
    fontWeight: FontWeight? = FontWeight.Medium,
    fontSize: TextUnit = 12.sp
) {
    val keyContentType = key.contentType()
    when (keyContentType) {
        is KeyContentType.Title -> Text(
            text = keyContentType.title,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight
        )

        is KeyContentType.Image -> Image(
            painter = painterResource(keyContentType.imageId),
            contentDescription = null,
            modifier = modifier,
            colorFilter = ColorFilter.tint(color),
        )
    }
}

@Preview
@Composable
fun GamepadKeyContentPreviewUp() {
    // In preview no device is connected, so Up renders through the image branch.
    GamepadKeyContent(
        key = GamepadKey.Up
    )
}

@Preview
@Composable
fun GamepadKeyContentPreviewA() {
    // A takes the title branch, so this preview shows the Text path.
    GamepadKeyContent(
        key = GamepadKey.A
    )
}
