/*
 * Renders a turbo-key settings screen in Compose: a scrollable area with the key selector and a
 * speed control, a bottom bar of apply and reset buttons, all over a background image. TurboScreen
 * holds only the reset-confirmation flag itself; the rest of the state comes in through
 * KeyTurboSettingState, and each user action goes back out through a callback. TurboChangeContent
 * maps a tapped key to its entry in the state's key list before reporting it. TurboSpeedSlider
 * shows either a three-option segmented picker or a slider over every TurboSpeed entry, depending
 * on mtdLevels.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.TurboSpeed
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import top.cydatec.android.client.ui.components.GamepadSettingSegmented
import top.cydatec.android.client.ui.viewmodel.KeyTurboSettingState

@Composable
fun TurboScreen(
    modifier: Modifier = Modifier,
    uiState: KeyTurboSettingState = KeyTurboSettingState(),
    imageId: Int,
    onClickGamepadKey: (GamepadTurboKey) -> Unit = {},
    mtdLevels: Boolean = false,
    onChangeTurboSpeed: (Int) -> Unit = {},
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
) {
    // The dialog flag is remembered across recompositions. Reset is reported only after the user
    // confirms; dismissing or cancelling just clears the flag.
    var showResetDialog by remember { mutableStateOf(false) }
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    onClickReset()
                }) { Text(stringResource(R.string.text_confirm_reset)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text(stringResource(R.string.text_cancel)) }
            },
            title = { Text(stringResource(R.string.text_reset_confirm_title)) },
            text = { Text(stringResource(R.string.text_reset_confirm_body)) },
        )
    }
    // Shared so the gap below the speed control matches the gap below the bottom buttons.
    val bottomControlsPadding = 20.dp
    Box(modifier.background(Color.White).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        GamepadSettingBackground(imageId = imageId)
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the scroll area whatever height the bottom buttons leave. This
            // keeps the buttons pinned at the bottom while the content above them scrolls.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            ) {
                Spacer(Modifier.weight(1f))
                TurboChangeContent(
                    modifier = Modifier.fillMaxWidth(),
                    uiState = uiState,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey,
                )
                Spacer(Modifier.weight(1f))
                TurboSpeedSlider(
                    mtdLevels = mtdLevels,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    uiState = uiState,
                    onChangeTurboSpeed = onChangeTurboSpeed,
                )
                Spacer(Modifier.height(bottomControlsPadding))
            }
            Spacer(Modifier.height(10.dp))
            // Apply is enabled only while uiState.isKeyTurboChanged is true. Reset opens the
            // confirmation dialog instead of calling onClickReset directly.
            GamepadSettingBottomButtons(
                modifier = Modifier.padding(bottom = bottomControlsPadding).navigationBarsPadding(),
                isApplyButtonEnable = uiState.isKeyTurboChanged,
                onResetClick = { showResetDialog = true },
                onApplyClick = onClickApply,
            )
        }
    }
}


@Composable
fun TurboChangeContent(
    modifier: Modifier = Modifier,
    uiState: KeyTurboSettingState = KeyTurboSettingState(),
    imageId: Int,
    onClickGamepadKey: (GamepadTurboKey) -> Unit = {},
) {
    GamepadSettingContentContainer(modifier) {
        // The layout reports a key, which is looked up in the first list of keyTurboData. The
        // matching GamepadTurboKey is forwarded, so a key with no entry in that list produces no
        // callback.
        TurboChangeContentConstraintLayout(uiState, imageId, { key ->
            uiState.keyTurboData.first.find { it.key == key }?.let(onClickGamepadKey)
        }, Modifier.fillMaxSize())
    }
}


@Composable
fun TurboSpeedSlider(
    mtdLevels: Boolean = false,
    modifier: Modifier = Modifier,
    uiState: KeyTurboSettingState = KeyTurboSettingState(),
    onChangeTurboSpeed: (Int) -> Unit = {},
) {
    if (mtdLevels) {
        // Segmented mode offers only these three speeds, and each label is matched to its speed by
        // position.
        val speeds = listOf(TurboSpeed.S5, TurboSpeed.S12, TurboSpeed.S16)
        val labels = listOf(
            stringResource(R.string.text_mtd_low),
            stringResource(R.string.text_mtd_medium),
            stringResource(R.string.text_mtd_high),
        )
        // indexOf returns -1 when the current speed is none of the three. coerceAtLeast(0) then
        // selects the first option, so any speed other than S5, S12 or S16 shows as the low
        // option.
        val currentIndex = speeds.indexOf(uiState.keyTurboData.second).coerceAtLeast(0)
        // Remembered per callback, so the lambda passed down keeps its identity across
        // recompositions until onChangeTurboSpeed changes.
        val onSelectIndex = remember(onChangeTurboSpeed) {
            { index: Int -> onChangeTurboSpeed(speeds[index].rawValue) }
        }
        GamepadSettingSegmented(
            options = labels,
            selectedIndex = currentIndex,
            modifier = modifier.padding(horizontal = 20.dp),
            onSelected = onSelectIndex,
        )
    } else {
        // The slider position is the index of the current speed in TurboSpeed.entries, or -1 if
        // the speed is not found there.
        val currentValue = TurboSpeed.entries.indexOf(uiState.keyTurboData.second)
        val speedUnit = stringResource(R.string.text_speed_unit)
        // The slider's float is truncated to an index into entries, and that entry's rawValue is
        // sent; for example, 3.7f sends entries[3].rawValue. This holds only while the slider's
        // values stay within the index range of entries.
        val onValueChangeFloat = remember(onChangeTurboSpeed) {
            { floatValue: Float ->
                onChangeTurboSpeed(TurboSpeed.entries[floatValue.toInt()].rawValue)
            }
        }
        // The bottom label ignores the slider's float and always shows the speed from uiState in
        // hertz, with the unit string appended. It changes only when the state is updated, not
        // while the thumb is dragged.
        val getContentDescription = remember(uiState, speedUnit) {
            { _: Float -> "${uiState.keyTurboData.second.toHz()}$speedUnit" }
        }
        Row(modifier = modifier.widthIn(max = 300.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.text_turbo_speed),
                color = Color.White,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(4.dp))
            // The value range is fixed at 0 to 16 rather than taken from the size of
            // TurboSpeed.entries.
            CustomSlider(
                modifier = Modifier.weight(1f),
                value = currentValue.toFloat(),
                valueRange = 0f..16f,
                onValueChange = onValueChangeFloat,
                steps = 17,
                showBottomText = true,
                bottomTextFormat = getContentDescription,
            )
        }
    }
}
