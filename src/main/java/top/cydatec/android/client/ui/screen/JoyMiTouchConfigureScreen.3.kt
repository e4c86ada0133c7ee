package top.cydatec.android.client.ui.screen

import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

// Mode 14 takes the button out of the game area; any other mode stores a new touch config for it.
private fun handleButtonAction(
    button: GamepadButton,
    action: TouchAction,
    placedButtons: MutableState<List<GamepadButton>>,
    availableButtons: MutableState<List<GamepadButton>>,
    showTouchActionSheet: MutableState<Boolean>,
    selectedButton: MutableState<GamepadButton?>,
    gameAreaTopPaddingPx: Int,
    baseTopDrawerHeight: Float,
    density: Density,
    screenWidthPx: Float,
    screenHeightPx: Float,
    displayRotation: Int
) {
    if (action.mode == 14) {
        // 不显示在区域内，回到可添加按钮区域
        val updatedPlaced = placedButtons.value.filter { it.key != button.key }
        // Removes every entry with this key; an absent key is a no-op.
        placedButtons.value = updatedPlaced

        // 更新可添加按钮区域中的按钮状态（disabled）
        val updatedAvailable = availableButtons.value.map {
            // The button stays in the available list at its position, only marked disabled.
            if (it.key == button.key) it.copy(enabled = false) else it
        }
        availableButtons.value = updatedAvailable

        showTouchActionSheet.value = false
        Log.d("TouchConfig", "Button ${button.gamepadKey} disabled and moved back to available area")
    } else {
        // 创建新的配置并保存到placedButtons
        val newConfig = createTouchConfig(button, action, screenWidthPx, screenHeightPx,
            baseTopDrawerHeight.dp + with(density) { gameAreaTopPaddingPx.toDp() }, density, displayRotation)
        // The top offset passed above is the drawer height in dp plus the game-area padding
        // converted from px to dp. The map keeps order and leaves other buttons as they are; an
        // unplaced key changes nothing.
        val updatedPlaced = placedButtons.value.map { placedBtn ->
            if (placedBtn.key == button.key) {
                placedBtn.copy(config = newConfig)
            } else {
                placedBtn
            }
        }
        placedButtons.value = updatedPlaced

        // Reads back from the list just assigned so the selection holds the copy carrying the new
        // config; if the key is not placed, find returns null and the selection is cleared.
        val updatedSelected = placedButtons.value.find { it.key == button.key }
        selectedButton.value = updatedSelected
        showTouchActionSheet.value = false
        Log.d("TouchConfig", "Button ${button.gamepadKey} config updated to mode: ${newConfig.mode}")
    }
}
@Composable
private fun TopDrawer(
    onClose: () -> Unit,
    onApply: () -> Unit,
    onHeightMeasured: (Int) -> Unit,
    onButtonAreaMeasured: (Float, Float) -> Unit,
    onReset: () -> Unit,
    imagePickerLauncher: ActivityResultLauncher<String>,
    isApplying: Boolean = false,
    canReset: Boolean = true
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding(),
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomStart = 16.dp,
            bottomEnd = 16.dp
        ),
        colors = CardDefaults.cardColors(
            containerColor = Color.Black.copy(alpha = 0.9f)
        )
    ) {
        // Arguments are positional, so their order must match topDrawerContent's parameters.
        topDrawerContent(
            onHeightMeasured,
            onButtonAreaMeasured,
            onApply,
            isApplying,
            onClose,
            imagePickerLauncher,
            canReset,
            onReset)
    }
}
