package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.HidKeyboardKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.ui.components.bottomsheets.KeySelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyboardSelectBottomSheet
import top.cydatec.android.client.ui.navigation.Screens
import top.cydatec.android.client.ui.navigation.TouchConfigState
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.KeySettingState

/**
 * The toast is passed as a callback, so it only appears when the view model invokes it. The
 * per-section apply handlers below show theirs straight after the call.
 */
private fun onApplyAllToDevice(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyAllToDevice { Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show() }
}

private fun onKeyPairSelected(
    scope: CoroutineScope,
    keyPairRef: MutableState<Pair<GamepadKey, GamepadKey>>,
    keySelectSheetState: BottomSheetState,
    newPair: Pair<GamepadKey, GamepadKey>,
) {
    // The pair is stored before the sheet opens so the sheet shows the newly chosen pair.
    updateKeyPair(keyPairRef, newPair)
    scope.launch { keySelectSheetState.expand() }
}

private fun onApplyKeySettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    // The toast follows the call directly and does not wait for the device to confirm.
    model.applyKeySettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

private fun onKeyboardConfigSelected(
    scope: CoroutineScope,
    keyboardConfigRef: MutableState<JoyMiKeyboardConfig>,
    keyboardSelectSheetState: BottomSheetState,
    newConfig: JoyMiKeyboardConfig,
) {
    // The config is stored before the sheet expands so the sheet opens on the new config.
    updateKeyboardConfig(keyboardConfigRef, newConfig)
    scope.launch { keyboardSelectSheetState.expand() }
}

private fun onApplyKeyboardSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyKeyboardSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

private fun onMouseConfigSelected(
    scope: CoroutineScope,
    mouseConfigRef: MutableState<JoyMiMouseConfig>,
    mouseSelectSheetState: BottomSheetState,
    newConfig: JoyMiMouseConfig,
) {
    updateMouseConfig(mouseConfigRef, newConfig)
    scope.launch { mouseSelectSheetState.expand() }
}

private fun onApplyMouseSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyMouseSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

private fun onMediaKeyConfigSelected(
    scope: CoroutineScope,
    mediaKeyConfigRef: MutableState<JoyMiMediaKeyConfig>,
    mediaKeySelectSheetState: BottomSheetState,
    newConfig: JoyMiMediaKeyConfig,
) {
    updateMediaKeyConfig(mediaKeyConfigRef, newConfig)
    scope.launch { mediaKeySelectSheetState.expand() }
}

private fun onApplyMediaKeySettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyMediaKeySettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

private fun onOpenTouchConfigure(
    model: JoyMiV2GamepadSettingsViewModel,
    navController: NavController,
    touchSettingState: State<TouchSettingState>,
    onApply: (List<KeyChangeConfig>) -> Unit,
) {
    // The callback is registered before navigating so the touch screen has it on arrival. The
    // local-mode flag and key change list are read now, so later changes are not seen by that
    // screen.
    TouchConfigState.setApplyCallback(
        { changeList ->
            model.updateTouchConfigList(changeList)
            // In local mode the new touch config is sent at once. Otherwise it is only marked as
            // applied.
            if (model.isLocalMode()) {
                model.applyTouchSettings()
            } else {
                model.markTouchSettingsApplied()
            }
            // Runs only after the view model holds the new list, so the caller sees the updated
            // state.
            onApply(changeList)
        },
        model.isLocalMode(),
        touchSettingStateOf(touchSettingState).keyChangeList
    )
    navController.navigate(Screens.TouchConfigure.route)
}

// ==================== 摇杆设置 ====================

private fun onApplyJoystickSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyJoystickSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

// ==================== Record Data 设置 ====================

private fun onOpenRecord(
    model: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    recordSheetState: BottomSheetState,
) {
    // Record data is prepared before the sheet expands, so the sheet never opens on data from an
    // earlier session.
    model.prepareRecordData()
    scope.launch { recordSheetState.expand() }
}

// ==================== Macro 设置 ====================

private fun onStartMacroRecord(
    model: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    macroRecordSheetState: BottomSheetState,
) {
    // The recording flag is set before the sheet opens, so the sheet starts in recording mode.
    model.updateMacroRecordState(true)
    scope.launch { macroRecordSheetState.expand() }
}

private fun onApplyMacroSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyMacroSettings { Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show() }
}

private fun onOpenMacro(
    model: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    macroSheetState: BottomSheetState,
) {
    // The current macro profile is read before the sheet is expanded.
    model.readCurrentMacroProfile()
    scope.launch { macroSheetState.expand() }
}

private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

// ==================== Turbo 设置 ====================

private fun onApplyTurboSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyTurboSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

private fun onTurboKeySelected(
    scope: CoroutineScope,
    turboKeyRef: MutableState<GamepadTurboKey>,
    turboKeySheetState: BottomSheetState,
    newTurboKey: GamepadTurboKey,
) {
    // The turbo key is stored before the sheet expands so the sheet edits the newly chosen key.
    updateTurboKey(turboKeyRef, newTurboKey)
    scope.launch { turboKeySheetState.expand() }
}

private fun onApplyMotorSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyMotorSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

@Composable
private fun JoyMiV2KeySelectBottomSheet(
    state: BottomSheetState,
    keySettingState: KeySettingState,
    currentKeyPair: Pair<GamepadKey, GamepadKey>?,
    scope: CoroutineScope,
    onKeySelected: (GamepadKey) -> Unit
) {
    // With skipPeeked the sheet opens fully with no half-height step. The empty dragHandle removes
    // the grab bar, and the navigation bar uses the sheet colour so the two blend.
    BottomSheet(
        state = state,
        skipPeeked = true,
        containerColor = Color(41, 37, 38),
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color(41, 37, 38)
        ),
        dragHandle = {}
    ) {
        keySelectBottomSheetContent(
            keySettingState = keySettingState,
            currentKeyPair = currentKeyPair,
            onKeySelected = onKeySelected,
            scope = scope,
            keySelectSheetState = state
        )
    }
}

@Composable
private fun keySelectBottomSheetContent(
    keySettingState: KeySettingState,
    currentKeyPair: Pair<GamepadKey, GamepadKey>?,
    onKeySelected: (GamepadKey) -> Unit,
    scope: CoroutineScope,
    keySelectSheetState: BottomSheetState
) {
    // Only the source keys of the current key change list are offered
    KeySelectContent(
        currentKeyPair = currentKeyPair,
        keys = keySettingState.keyChangeList.unzip().first,
        onKeySelected = onKeySelected,
        onDismiss = { hideKeySelectSheet(scope, keySelectSheetState) }
    )
}

/**
 * collapse() is a suspend call, so it needs a coroutine and cannot run directly from a click
 * lambda.
 */
private fun hideKeySelectSheet(scope: kotlinx.coroutines.CoroutineScope, sheetState: BottomSheetState) {
    scope.launch { sheetState.collapse() }
}

@Composable
private fun JoyMiV2KeyboardSelectBottomSheet(
    state: BottomSheetState,
    currentConfig: JoyMiKeyboardConfig?,
    scope: CoroutineScope,
    model: JoyMiV2GamepadSettingsViewModel,
) {
    BottomSheet(
        state = state,
        skipPeeked = true,
        containerColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        keyboardSelectBottomSheetContent(
            currentConfig = currentConfig,
            model = model,
            scope = scope,
            keyboardSelectSheetState = state
        )
    }
}

@Composable
private fun keyboardSelectBottomSheetContent(
    currentConfig: JoyMiKeyboardConfig?,
    model: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    keyboardSelectSheetState: BottomSheetState
) {
    // With no current config the sheet body is empty, so opening the sheet shows nothing to edit.
    currentConfig?.let {
        // At most 2 modifiers and 3 ordinary keys can be picked, for example Ctrl+Shift+A+B+C.
        KeyboardSelectBottomSheet(
            currentConfig = it,
            keys = HidKeyboardKey.entries,
            maxModifiers = 2,
            maxKeys = 3,
            onConfirm = { config ->
                selectKeyboardEntry(model, scope, keyboardSelectSheetState, config)
            },
            onDismiss = { hideKeyboardSelectSheet(scope, keyboardSelectSheetState) }
        )
    }
}
