package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.utils.joyMiScreenPointToProtocol
import top.cydatec.android.client.utils.joyMiScreenVectorToProtocol

// Button content of the touch action dialog: the selected action is shown in bold
@Composable
private fun RowScope.TouchActionConfigLabel(text: String, isSelected: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 8.dp),
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}

private fun getAvailableButtons(): List<GamepadButton> {
    // Native keys with no GamepadKey mapping are dropped. The rest keep the order the manager
    // returns them in.
    return JoyMiManager.getValidTouchGamepadKeys().mapNotNull { nativeCode ->
        JoyMiSDKAdapter.convertToGamepadKey(nativeCode)?.let { gamepadKey ->
            GamepadButton(
                nativeCode,
                gamepadKey,
                getKeyLabel(gamepadKey)
            )
        }
    }
}

/**
 * Keys not listed here are labelled with key.toString(false).
 */
private fun getKeyLabel(key: GamepadKey): String = when (key) {
    GamepadKey.L1 -> "L"
    GamepadKey.R1 -> "R"
    GamepadKey.L2 -> "ZL"
    GamepadKey.R2 -> "ZR"
    GamepadKey.Up -> "Up"
    GamepadKey.Down -> "Down"
    GamepadKey.Left -> "Left"
    GamepadKey.Right -> "Right"
    GamepadKey.Minus -> "-"
    GamepadKey.Plus -> "+"
    GamepadKey.CAP -> "CAPTURE"
    else -> key.toString(false)
}

private fun createTouchConfig(
    button: GamepadButton,
    action: TouchAction,
    screenWidthPx: Float,
    screenHeightPx: Float,
    topPadding: Dp,
    density: androidx.compose.ui.unit.Density,
    displayRotation: Int
): JoyMiTouchConfig {
    // 获取按钮实际中心位置（Box位置 + 28dp/2偏移，纵向再加顶部内边距）
    val halfButtonSizePx = with(density) { (28.dp / 2).toPx() }
    // For example, at density 2 half the button is 28px. A button at (100, 200) with 24dp top
    // padding has its centre at (128, 200 + 28 + 48) = (128, 276).
    val buttonCenterX = button.position.x + halfButtonSizePx
    val buttonCenterY = button.position.y + halfButtonSizePx + with(density) { topPadding.toPx() }
    
    // 按屏幕方向转换为协议坐标
    val protocolPos = joyMiScreenPointToProtocol(
        screenX = buttonCenterX,
        screenY = buttonCenterY,
        screenWidth = screenWidthPx,
        screenHeight = screenHeightPx,
        displayRotation = displayRotation
    )

    // Any mode other than 0, 2, 3 or 14 falls back to a plain mode-0 config at the same point, so
    // an unknown action never fails.
    return when (action.mode) {
        0 -> {
            JoyMiTouchConfig(
                button.key,
                0,
                null,
                null,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
        14 -> {
            JoyMiTouchConfig(
                button.key,
                14,
                null,
                null,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
        // Mode 2 always sends the fixed values 0 and 10 and leaves the vector empty.
        2 -> {
            JoyMiTouchConfig(
                button.key,
                2,
                0,
                10,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
        3 -> {
            // 根据标签确定方向：Up/Down/Left/Right 或 上/下/左/右
            val (protocolDirX, protocolDirY) = when {
                // The first matching label wins, so a label containing both "Up" and "Left" points
                // up. A label with no direction word gives a zero vector.
                action.label.contains("Up") || action.label.contains("上") -> 0 to -50
                action.label.contains("Down") || action.label.contains("下") -> 0 to 50
                action.label.contains("Left") || action.label.contains("左") -> -50 to 0
                action.label.contains("Right") || action.label.contains("右") -> 50 to 0
                else -> 0 to 0
            }
            
            // 按屏幕方向转换为协议向量
            val protocolVector = joyMiScreenVectorToProtocol(
                screenDx = protocolDirX,
                screenDy = protocolDirY,
                displayRotation = displayRotation
            )
            
            // Mode 3 is the only mode that carries a vector. Its length is always 50, or zero,
            // after rotation.
            JoyMiTouchConfig(
                button.key,
                3,
                6,
                null,
                protocolVector.x,
                protocolVector.y,
                protocolPos.x,
                protocolPos.y
            )
        }
        else -> {
            JoyMiTouchConfig(
                button.key,
                0,
                null,
                null,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
    }
}

@Preview
@Composable
fun JoyMiTouchConfigureScreenPreview() {
    JoyMiTouchConfigureScreen(
        {},
        {}
    )
}
