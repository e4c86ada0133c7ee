package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.ui.components.bottomsheets.KeyTurboSelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyboardSelectBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MediaKeySelectBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MouseSelectBottomSheet
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel

/**
 * Keyboard remapping sheet for the gamepad. Confirm and dismiss both collapse it.
 */
@Composable
private fun JoyMiV2KeyboardSelectBottomSheet(
    sheetState: BottomSheetState,
    currentClickConfig: JoyMiKeyboardConfig?,
    scope: CoroutineScope,
    viewModel: JoyMiV2GamepadSettingsViewModel
) {
    // Light navigation bar on a white background
    val behaviors = BottomSheetDefaults.dialogSheetBehaviors(
        lightNavigationBar = true,
        navigationBarColor = Color.White
    )
    // skipPeeked opens the sheet straight to expanded with no peeked stage. The empty dragHandle
    // lambda draws no handle.
    BottomSheet(
        state = sheetState,
        modifier = Modifier,
        skipPeeked = true,
        containerColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        // A null config draws nothing inside the sheet but does not hide it. Closing still depends
        // on sheetState alone.
        if (currentClickConfig == null) return@BottomSheet
        KeyboardSelectBottomSheet(
            currentKeyboardConfig = currentClickConfig,
            onConfirm = { newConfig ->
                viewModel.updateKeyboardConfig(newConfig.key, newConfig.fn, newConfig.kb)
                scope.launch {
                    sheetState.collapse()
                }
            },
            onDismiss = {
                scope.launch {
                    sheetState.collapse()
                }
            }
        )
    }
}

@Composable
private fun JoyMiV2MouseSelectBottomSheet(
    sheetState: BottomSheetState,
    currentClickMouseConfig: JoyMiMouseConfig?,
    scope: CoroutineScope,
    viewModel: JoyMiV2GamepadSettingsViewModel
) {
    // Light navigation bar on a white background
    val behaviors = BottomSheetDefaults.dialogSheetBehaviors(
        lightNavigationBar = true,
        navigationBarColor = Color.White
    )
    BottomSheet(
        state = sheetState,
        modifier = Modifier,
        skipPeeked = true,
        containerColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        if (currentClickMouseConfig == null) return@BottomSheet
        MouseSelectBottomSheet(
            currentMouseConfig = currentClickMouseConfig,
            defMouseConfigs = viewModel.mouseUIState.value.selectMouseConfig,
            onConfirm = { newConfig ->
                viewModel.updateMouseConfig(newConfig.key, newConfig)
                scope.launch {
                    sheetState.collapse()
                }
            },
            onDismiss = {
                scope.launch {
                    sheetState.collapse()
                }
            }
        )
    }
}

@Composable
private fun JoyMiV2MediaKeySelectBottomSheet(
    sheetState: BottomSheetState,
    currentClickMediaKeyConfig: JoyMiMediaKeyConfig?,
    scope: CoroutineScope,
    viewModel: JoyMiV2GamepadSettingsViewModel
) {
    // Light navigation bar on a white background
    val behaviors = BottomSheetDefaults.dialogSheetBehaviors(
        lightNavigationBar = true,
        navigationBarColor = Color.White
    )
    BottomSheet(
        state = sheetState,
        modifier = Modifier,
        skipPeeked = true,
        containerColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        // With no media key config selected, the sheet still opens but stays empty. Reading the
        // config here keeps it non-null inside the callbacks below.
        if (currentClickMediaKeyConfig == null) return@BottomSheet
        MediaKeySelectBottomSheet(
            currentMediaKeyConfig = currentClickMediaKeyConfig,
            defMediaKeys = HidConsumerKey.getSelectableEntries(),
            maxSelect = 1,
            onConfirm = { selectedHidKeys ->
                viewModel.updateMediaKeyConfig(currentClickMediaKeyConfig.key, selectedHidKeys)
                scope.launch {
                    sheetState.collapse()
                }
            },
            onDismiss = {
                scope.launch {
                    sheetState.collapse()
                }
            }
        )
    }
}

@Composable
private fun JoyMiV2KeyTurboBottomSheet(
    keyTurboSheetState: BottomSheetState,
    currentClickKeyTurbo: GamepadTurboKey?,
    viewModel: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope
) {
    // Light navigation bar on a white background
    val behaviors = BottomSheetDefaults.dialogSheetBehaviors(
        lightNavigationBar = true,
        navigationBarColor = Color.White
    )
    BottomSheet(
        state = keyTurboSheetState,
        modifier = Modifier,
        skipPeeked = true,
        containerColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        // Same guard as the other sheets: no turbo key selected means empty content.
        if (currentClickKeyTurbo == null) return@BottomSheet
        KeyTurboSelectContent(
            currentKeyTurbo = currentClickKeyTurbo,
            onConfirm = {
                viewModel.updateGamepadKeyTurbo(currentClickKeyTurbo, it)
                scope.launch {
                    keyTurboSheetState.collapse()
                }
            },
            onDismiss = {
                scope.launch {
                    keyTurboSheetState.collapse()
                }
            }
        )
    }
}
