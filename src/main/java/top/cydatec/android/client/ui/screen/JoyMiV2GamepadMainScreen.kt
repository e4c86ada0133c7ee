/*
 * Builds the gamepad settings screen, where a user edits key remaps, keyboard, mouse, media-key,
 * touch, joystick, macro, turbo and other settings tab by tab. The main composable collects the
 * view model's per-tab UI state flows and the Bluetooth device info. It keeps the last clicked
 * item for each picker and one bottom sheet state per sheet, and hosts all sheets before it draws
 * the app bar, tab bar and selected page. A click on a key stores that key and expands its sheet;
 * confirming in the sheet writes to the view model and collapses it. Apply helpers call the view
 * model and show a toast; touch editing goes through TouchConfigState and navigation.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.dokar.sheets.rememberBottomSheetState
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.CoroutineScope
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.GamepadTabBar
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.navigation.Screens
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.JoystickSettingState
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.KeyTurboSettingState
import top.cydatec.android.client.ui.viewmodel.KeyboardSettingState
import top.cydatec.android.client.ui.viewmodel.MacroSettingState
import top.cydatec.android.client.ui.viewmodel.MediaKeySettingState
import top.cydatec.android.client.ui.viewmodel.MouseSettingState
import top.cydatec.android.client.ui.viewmodel.OtherSettingState
import top.cydatec.android.client.ui.viewmodel.TouchSettingState
import android.widget.Toast
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import top.cydatec.android.client.data.HidKeyboardKey
import top.cydatec.android.client.ui.components.bottomsheets.KeySelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyboardSelectBottomSheet
import top.cydatec.android.client.ui.navigation.TouchConfigState
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.ui.components.bottomsheets.KeyTurboSelectContent
import top.cydatec.android.client.ui.components.bottomsheets.MediaKeySelectBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MouseSelectBottomSheet
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfilesBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroRecordingBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfileShareSheet

/**
 * Entry composable. profileId switches the screen into profile editing: the save button appears
 * and the app bar can show the profile name. The two view models come from Hilt unless passed in;
 * the scan view model is shared so a result from the scan screen reaches the macro profile sheet.
 */
@Composable
fun JoyMiV2GamepadMainScreen(
    controller: NavController,
    model: JoyMiV2GamepadSettingsViewModel = hiltViewModel(),
    sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(),
    profileId: String? = null,
    onClickScan: () -> Unit = {},
) {
    // Holds the latest scanned text for the macro profile list sheet. The sheet's addFinished
    // callback resets it to an empty string, and the LaunchedEffect below only fills it again when
    // a different scan result arrives.
    val value = remember { mutableStateOf("") }
    // 扫码结果 ViewModel，用于接收并分发扫码结果
    val scanResult = sharedScanViewModel.scanResult.observeAsState().value
    // 将扫码结果同步到本地状态
    LaunchedEffect(scanResult) {
        if (scanResult != null) {
            // This runs only when the scan result changes, so a reset of value is not overwritten
            // again by the same result.
            value.value = scanResult
        }
    }

    // This scope launches every sheet expand and collapse on this screen, because
    // BottomSheetState.expand and collapse are suspend calls and the click handlers are not.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED and resumes on return.
    val keyUIState = model.keyUIState.collectAsStateWithLifecycle()
    val keyboardUIState = model.keyboardUIState.collectAsStateWithLifecycle()
    val mouseUIState = model.mouseUIState.collectAsStateWithLifecycle()
    val mediaKeyUIState = model.mediaKeyUIState.collectAsStateWithLifecycle()
    val touchUIState = model.touchUIState.collectAsStateWithLifecycle()
    val joystickUIState = model.joystickUIState.collectAsStateWithLifecycle()
    val turboUIState = model.turboUIState.collectAsStateWithLifecycle()
    val otherUIState = model.otherUIState.collectAsStateWithLifecycle()
    // Despite its name, this holds the macro UI state. It feeds the macro record sheet, the macro
    // profile list sheet and the MACRO tab.
    val bluetoothUIState = model.macroUIState.collectAsStateWithLifecycle()
    // Device info comes from the CommonBluetoothManager object rather than the view model, and may
    // be null. Each tab passes it to DeviceResourceManager to pick the gamepad picture.
    val deviceInfoState = CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()
    val tabNameState = model.profileName.collectAsStateWithLifecycle()
    // The tab list is rebuilt from string resources on every recomposition; its order fixes which
    // tab is the default.
    val features = getJoyMiV2GamepadFeatures(context)
    // Null only for an empty list. With getJoyMiV2GamepadFeatures as written, this is KEY.
    val firstTabType = features.firstOrNull()?.tab
    // rememberSaveable keeps the chosen tab across configuration changes, so rotating the device
    // does not jump back to the first tab.
    val pagerState = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf(firstTabType)
    }
    // The tab to show is the saved one if the list still has an item for it, otherwise the first
    // tab. For example, saved MOUSE stays MOUSE; a saved type with no item becomes KEY.
    val visiblePagerType = pagerState.value.takeIf { type -> features.any { it.tab == type } } ?: firstTabType
    // Writes the fallback back into the saved state, so the saved tab and the visible tab agree
    // after the list changes.
    LaunchedEffect(features, pagerState.value) {
        if (pagerState.value != visiblePagerType) pagerState.value = visiblePagerType
    }
    // Remembers which key pair was clicked last on the KEY tab. The key select sheet reads it, and
    // it stays set after the sheet collapses until another key is clicked.
    val keySettingCurrentKey = remember { mutableStateOf<Pair<GamepadKey, GamepadKey>?>(null) }
    val keyboardSettingsCurrentKey = remember { mutableStateOf<JoyMiKeyboardConfig?>(null) }
    val mouseSettingsCurrentKey = remember { mutableStateOf<JoyMiMouseConfig?>(null) }
    val mediaKeySettingsCurrentKey = remember { mutableStateOf<JoyMiMediaKeyConfig?>(null) }
    val currentTargetKey = remember { mutableStateOf<GamepadTurboKey?>(null) }
    val currentMacro = remember { mutableStateOf<MacroProfile?>(null) }
    // All eight sheet states are owned here, not by the tab pages, so a sheet keeps its state when
    // the selected tab changes; the pages only ask for one to expand.
    val keySettingSheetState = rememberBottomSheetState()
    val keyboardSettingsSheetState = rememberBottomSheetState()
    val mouseSettingsSheetState = rememberBottomSheetState()
    val mediaKeySettingsSheetState = rememberBottomSheetState()
    val turboSettingsSheetState = rememberBottomSheetState()
    val macroRecordSheetState = rememberBottomSheetState()
    val macroProfileListSheetState = rememberBottomSheetState()
    val macroProfileShareSheetState = rememberBottomSheetState()
    // Read once per recomposition and handed to the key select sheet as its list source.
    val keySettingState = keyUIState.value

    // 选中按键后更新绑定并收起弹窗
    JoyMiV2KeySelectBottomSheet(keySettingSheetState, keySettingState, keySettingCurrentKey.value, scope) {
        // The chosen key is bound to the first key of the clicked pair. For example, with pair (A,
        // B) picking C calls updateKeyBindingValue(A, C). If no pair was clicked, nothing is
        // written but the sheet still collapses.
        val currentTarget = keySettingCurrentKey.value
        if (currentTarget != null) {
            val targetKey = currentTarget.first
            if (targetKey != null) model.updateKeyBindingValue(targetKey, it)
        }
        scope.launch { keySettingSheetState.collapse() }
    }
    // Unlike the key sheet, these three pickers get the view model itself and write their
    // confirmed value into it directly.
    JoyMiV2KeyboardSelectBottomSheet(keyboardSettingsSheetState, keyboardSettingsCurrentKey.value, scope, model)
    JoyMiV2MouseSelectBottomSheet(mouseSettingsSheetState, mouseSettingsCurrentKey.value, scope, model)
    JoyMiV2MediaKeySelectBottomSheet(mediaKeySettingsSheetState, mediaKeySettingsCurrentKey.value, scope, model)
    JoyMiV2KeyTurboBottomSheet(turboSettingsSheetState, currentTargetKey.value, model, scope)
    // The record sheet receives the current macro state value, so it redraws whenever the macro
    // flow emits.
    JoyMiV2MacroRecordBottomSheet(macroRecordSheetState, bluetoothUIState.value, scope, model)
    // Shows the profile that the list sheet's share action last stored in currentMacro; the share
    // sheet renders nothing while it is null.
    JoyMiV2MacroProfileShareBottomSheet(macroProfileShareSheetState, currentMacro.value, scope)
    val bluetoothSettingsState = bluetoothUIState.value
    // Wires the profile list to the share sheet state so sharing can expand it, to the
    // currentMacro setter, and to the scanned text together with the callback that clears it after
    // an import.
    JoyMiV2MacroProfileListSheet(macroProfileListSheetState, bluetoothSettingsState, scope, model, macroProfileShareSheetState, onClickScan, { currentMacro.value = it }, value.value, { value.value = "" })

    // The strings are resolved here because stringResource needs composition, while the apply
    // helpers further down are plain functions.
    val successText = stringResource(R.string.text_apply_successful)
    val macroLimitText = stringResource(R.string.text_macro_step_limit_exceeded)
    // Editing an existing profile labels the apply button as save; otherwise it reads apply. The
    // label is used only by the keyboard, mouse and function tabs.
    val titleRes = if (profileId != null) R.string.action_custom_save else R.string.action_custom_apply

    IINETheme {
        // The arguments are positional: successText lands in profileName, titleRes in
        // selectedImageIndex, macroLimitText in macroArg, and pagerState in selectedTabState, the
        // state the tab bar writes.
        JoyMiV2GamepadMainScreen_lambda_40(profileId, controller, visiblePagerType, features, pagerState, tabNameState, model, context, successText, scope, keySettingSheetState, keyboardSettingsSheetState, titleRes, mouseSettingsSheetState, mediaKeySettingsSheetState, touchUIState, macroRecordSheetState, macroProfileListSheetState, macroLimitText, turboSettingsSheetState, keyUIState, deviceInfoState, keySettingCurrentKey, keyboardUIState, keyboardSettingsCurrentKey, mouseUIState, mouseSettingsCurrentKey, mediaKeyUIState, mediaKeySettingsCurrentKey, joystickUIState, bluetoothUIState, turboUIState, currentTargetKey, otherUIState)
    }
}

// Content of the gamepad main screen: app bar, tab bar and the settings page of the selected tab.
@Composable
internal fun JoyMiV2GamepadMainScreen_lambda_40(
    editProfileId: String?,
    navController: NavController,
    selectedTab: GamepadTabType?,
    tabItems: List<GamepadTabItem>,
    selectedTabState: MutableState<GamepadTabType?>,
    customTitleState: State<String?>,
    viewModel: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    profileName: String,
    scope: CoroutineScope,
    keySheetState: BottomSheetState,
    keyboardSheetState: BottomSheetState,
    selectedImageIndex: Int,
    mouseSheetState: BottomSheetState,
    mediaKeySheetState: BottomSheetState,
    touchSettingsState: State<TouchSettingState>,
    macroRecordSheetState: BottomSheetState,
    macroEditSheetState: BottomSheetState,
    macroArg: String,
    turboSheetState: BottomSheetState,
    keySettingsState: State<KeySettingState>,
    deviceIdState: State<DeviceInfo?>,
    keyConfigState: MutableState<Pair<GamepadKey, GamepadKey>?>,
    keyboardSettingsState: State<KeyboardSettingState>,
    keyboardConfigState: MutableState<JoyMiKeyboardConfig?>,
    mouseSettingsState: State<MouseSettingState>,
    mouseConfigState: MutableState<JoyMiMouseConfig?>,
    mediaKeySettingsState: State<MediaKeySettingState>,
    mediaKeyConfigState: MutableState<JoyMiMediaKeyConfig?>,
    joystickSettingsState: State<JoystickSettingState>,
    macroSettingsState: State<MacroSettingState>,
    turboSettingsState: State<KeyTurboSettingState>,
    turboConfigState: MutableState<GamepadTurboKey?>,
    otherSettingsState: State<OtherSettingState>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The custom title is shown only while editing a profile whose name flow has produced a
        // non-null value. In every other case the default screen title is used.
        val displayTitle = if (editProfileId != null && customTitleState.value != null) {
            customTitleState.value!!
        } else {
            stringResource(R.string.title_custom_controller)
        }

        AppBar(
            title = displayTitle,
            actions = {
                if (editProfileId != null) {
                    // The save button is shown only in profile editing mode. It sends every tab's
                    // settings at once through onApplyAllToDevice, using profileName, which holds
                    // the success text.
                    Button(
                        onClick = {
                            onApplyAllToDevice(viewModel, context, profileName)
                        },
                        modifier = Modifier
                            .padding(end = 16.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = themeColor
                        ),
                        contentPadding = PaddingValues(
                            horizontal = 6.dp,
                            vertical = 0.dp
                        )
                    ) {
                        Text(
                            text = stringResource(R.string.save),
                            color = Color.White
                        )
                    }
                }
            },
            onBack = { navController.navigateUp() }
        )
        // Choosing a tab writes the saved tab state; the parent recomposes, recomputes
        // visiblePagerType, and passes it back as selectedTab.
        GamepadTabBar(
            currentTab = selectedTab,
            items = tabItems,
            onTabSelected = { tab ->
                selectedTabState.value = tab.tab
            }
        )
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // selectedTab is null only when the tab list is empty; then the else branch leaves the
            // page area empty.
            when (selectedTab) {
                GamepadTabType.KEY -> {
                    // Clicking a key pair stores it and opens the key select sheet. Apply sends
                    // the key settings and shows the success toast, and reset goes straight to the
                    // view model.
                    KeyChangeScreen(
                        uiState = keySettingsState.value,
                        onClickGamepadKey = { config ->
                            onKeyPairSelected(scope, keyConfigState, keySheetState, config)
                        },
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        onClickApply = { onApplyKeySettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetKeySettings() }
                    )
                }
                GamepadTabType.KEYBOARD -> {
                    // Clicking a key stores its keyboard config and opens the keyboard sheet.
                    // applyButtonText receives the string resource id chosen in the parent.
                    JoyMIKeyboardSettingScreen(
                        uiState = keyboardSettingsState.value,
                        onClickGamepadKey = { config ->
                            onKeyboardConfigSelected(scope, keyboardConfigState, keyboardSheetState, config)
                        },
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        applyButtonText = selectedImageIndex,
                        onClickApply = { onApplyKeyboardSettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetKeyboardSettings() }
                    )
                }
                GamepadTabType.MOUSE -> {
                    // Same flow as the keyboard tab, using the mouse config state and the mouse
                    // sheet.
                    JoyMIMouseSettingScreen(
                        uiState = mouseSettingsState.value,
                        onClickGamepadKey = { config ->
                            onMouseConfigSelected(scope, mouseConfigState, mouseSheetState, config)
                        },
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        applyButtonText = selectedImageIndex,
                        onClickApply = { onApplyMouseSettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetMouseSettings() }
                    )
                }
                GamepadTabType.FUNCTION -> {
                    // Same flow, using the media key config and its sheet.
                    JoyMiFunctionKeySettingScreen(
                        uiState = mediaKeySettingsState.value,
                        onClickGamepadKey = { config ->
                            onMediaKeyConfigSelected(scope, mediaKeyConfigState, mediaKeySheetState, config)
                        },
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        applyButtonText = selectedImageIndex,
                        onClickApply = { onApplyMediaKeySettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetMediaKeySettings() })
                }
                GamepadTabType.TOUCH -> {
                    // Clicking a key on the touch page does nothing; editing happens on the
                    // separate touch configure screen, which onOpenTouchConfigure prepares. Help
                    // navigates to the touch help route.
                    JoyMiTouchSettingScreen(
                        uiState = touchSettingsState.value,
                        onClickGamepadKey = { },
                        onOpenTouchConfigure = { callback ->
                            onOpenTouchConfigure(viewModel, navController, touchSettingsState, callback)
                        },
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        onClickReset = { viewModel.resetTouchSettings() },
                        onClickHelp = { navController.navigate(Screens.TouchHelp.route) }
                    )
                }
                // Each joystick control (side, X and Y axis, dead zone, curve) writes straight
                // into the view model as it changes. onClickApply is wired to a separate helper.
                GamepadTabType.JOYSTICK -> {
                    JoystickScreen(
                        uiState = joystickSettingsState.value,
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        onChangeJoystickSide = { newSide ->
                            viewModel.updateJoystickSideSelectValue(newSide)
                        },
                        onClickApply = { onApplyJoystickSettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetJoystickSettings() },
                        onXAxisChanged = { newAxisX ->
                            viewModel.updateJoystickXAxisValue(newAxisX)
                        },
                        onYAxisChanged = { newAxisY ->
                            viewModel.updateJoystickYAxisValue(newAxisY)
                        },
                        onDeadZoneChanged = { newDead ->
                            viewModel.updateJoystickDeadZoneValue(newDead)
                        },
                        onCurveChanged = { newCurve ->
                            viewModel.updateJoystickCurveValue(newCurve)
                        }
                    )
                }
                // The MACRO tab is the only page that shows the back picture of the device; every
                // other tab uses the front one.
                GamepadTabType.MACRO -> {
                    // onChangeMacroIndex feeds updateMacroSelectIndex. onClickEdit and onClickRecord
                    // both open macroRecordSheetState, and onClickProfile opens
                    // macroEditSheetState. The step-limit toast goes through context and macroArg
                    // rather than the view model.
                    MacroScreen(
                        uiState = macroSettingsState.value,
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).back,
                        onChangeMacroIndex = { newSpeed ->
                            viewModel.updateMacroSelectIndex(newSpeed)
                        },
                        onClickEdit = {
                            onOpenRecord(viewModel, scope, macroRecordSheetState)
                        },
                        onLoopStateChanged = { isLoop, count ->
                            viewModel.updateMacroLoopState(isLoop, count)
                        },
                        onClickRecord = {
                            onStartMacroRecord(viewModel, scope, macroRecordSheetState)
                        },
                        onClickProfile = {
                            onOpenMacro(viewModel, scope, macroEditSheetState)
                        },
                        onClickApply = {
                            onApplyMacroSettings(viewModel, context, profileName)
                        },
                        onClickReset = { viewModel.resetMacroSettings() },
                        onReachMaximumStep = {
                            showToast(context, macroArg)
                        }
                    )

                }
                GamepadTabType.TURBO -> {
                    // A click stores the turbo key and opens the turbo sheet. Speed changes go to
                    // the view model as soon as they happen, before apply.
                    TurboScreen(
                        uiState = turboSettingsState.value,
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        onClickGamepadKey = { config ->
                            onTurboKeySelected(scope, turboConfigState, turboSheetState, config)
                        },
                        onChangeTurboSpeed = { delay ->
                            viewModel.updateTurboSpeedValue(delay)
                        },
                        onClickApply = { onApplyTurboSettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetTurboSettings() }
                    )
                }
                // onMotorIntensityChanged is routed to updateMotorIntensityValue and
                // onShutdownTimeChanged to updateAutoShutdownTimeValue.
                GamepadTabType.OTHERS -> {
                    // Resetting the whole gamepad first calls the view model's reset and then
                    // leaves the screen with navigateUp. Resetting motor settings or the axis
                    // keeps the user on this page.
                    OthersScreen(
                        uiState = otherSettingsState.value,
                        imageId = DeviceResourceManager.getDeviceImage(deviceIdState.value).front,
                        onClickApply = { onApplyMotorSettings(viewModel, context, profileName) },
                        onClickReset = { viewModel.resetMotorSettings() },
                        onClickResetAxis = { viewModel.resetGamepadAxis() },
                        onClickResetGamepad = {
                            viewModel.resetGamepadSettingsToDefault()
                            navController.navigateUp()
                        },
                        onMotorIntensityChanged = { newDevType ->
                            viewModel.updateMotorIntensityValue(newDevType)
                        },
                        onShutdownTimeChanged = { newTime ->
                            viewModel.updateAutoShutdownTimeValue(newTime)
                        }
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * The toast is shown only when applyAllToDevice invokes the callback, so the view model decides
 * when, or whether, it appears.
 */
private fun onApplyAllToDevice(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyAllToDevice { Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show() }
}

/**
 * The pair is stored before the expand is launched, so the sheet content composes with the newly
 * clicked pair rather than the previous one.
 */
private fun onKeyPairSelected(
    scope: CoroutineScope,
    keyPairRef: MutableState<Pair<GamepadKey, GamepadKey>?>,
    keySelectSheetState: BottomSheetState,
    newPair: Pair<GamepadKey, GamepadKey>,
) {
    keyPairRef.value = newPair
    scope.launch { keySelectSheetState.expand() }
}

/**
 * The toast follows straight after applyKeySettings returns; unlike onApplyAllToDevice, no
 * completion callback is involved.
 */
private fun onApplyKeySettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyKeySettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

/**
 * Same store-then-expand order as onKeyPairSelected. The keyboard sheet draws nothing while its
 * config is null, so storing first is what gives it content.
 */
private fun onKeyboardConfigSelected(
    scope: CoroutineScope,
    keyboardConfigRef: MutableState<JoyMiKeyboardConfig?>,
    keyboardSelectSheetState: BottomSheetState,
    newConfig: JoyMiKeyboardConfig,
) {
    keyboardConfigRef.value = newConfig
    scope.launch { keyboardSelectSheetState.expand() }
}

/**
 * Sends the keyboard settings, then shows the toast right away.
 */
private fun onApplyKeyboardSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyKeyboardSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

/**
 * Store-then-expand for the mouse sheet, which returns early while its config is null.
 */
private fun onMouseConfigSelected(
    scope: CoroutineScope,
    mouseConfigRef: MutableState<JoyMiMouseConfig?>,
    mouseSelectSheetState: BottomSheetState,
    newConfig: JoyMiMouseConfig,
) {
    mouseConfigRef.value = newConfig
    scope.launch { mouseSelectSheetState.expand() }
}

/**
 * Sends the mouse settings, then shows the toast right away.
 */
private fun onApplyMouseSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyMouseSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

/**
 * Store-then-expand for the media key sheet, which also renders nothing for a null config.
 */
private fun onMediaKeyConfigSelected(
    scope: CoroutineScope,
    mediaKeyConfigRef: MutableState<JoyMiMediaKeyConfig?>,
    mediaKeySelectSheetState: BottomSheetState,
    newConfig: JoyMiMediaKeyConfig,
) {
    mediaKeyConfigRef.value = newConfig
    scope.launch { mediaKeySelectSheetState.expand() }
}

/**
 * Sends the media key settings, then shows the toast right away.
 */
private fun onApplyMediaKeySettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    model.applyMediaKeySettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

/**
 * Hands the touch editor a callback through the TouchConfigState object and then navigates to it.
 * The callback is registered before navigation so the destination can find it when it opens.
 */
private fun onOpenTouchConfigure(
    model: JoyMiV2GamepadSettingsViewModel,
    navController: NavController,
    touchSettingState: State<TouchSettingState>,
    onApply: (List<JoyMiTouchConfig>) -> Unit,
) {
    // Besides the callback, the editor receives the local-mode flag and the current key change
    // list as its starting data.
    TouchConfigState.setApplyCallback(
        { changeList ->
            model.updateTouchConfigList(changeList)
            // In local mode the edited list is sent with applyTouchSettings at once; otherwise the
            // view model only marks the touch settings as applied.
            if (model.isLocalMode) {
                model.applyTouchSettings()
            } else {
                model.markTouchSettingsApplied()
            }
            // The page's own callback runs last, after the view model already holds the changed
            // list.
            onApply(changeList)
        },
        model.isLocalMode,
        touchSettingState.value.keyChangeList
    )
    // Navigation happens after registration, so the callback is already set when the configure
    // screen uses it.
    navController.navigate(Screens.TouchConfigure.route)
}

// ==================== 摇杆设置 ====================

private fun onApplyJoystickSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    // Joystick values are already in the view model from the live change handlers; this sends them
    // and shows the toast.
    model.applyJoystickSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

// ==================== Record Data 设置 ====================

private fun onOpenRecord(
    model: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    recordSheetState: BottomSheetState,
) {
    // prepareRecordData runs before the expand, so the record sheet opens on prepared data rather
    // than on a previous draft.
    model.prepareRecordData()
    scope.launch { recordSheetState.expand() }
}

// ==================== Macro 设置 ====================

private fun onStartMacroRecord(
    model: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    macroRecordSheetState: BottomSheetState,
) {
    // Sets the record flag before the sheet opens, so the sheet starts in recording state.
    model.updateMacroRecordState(true)
    scope.launch { macroRecordSheetState.expand() }
}

/**
 * As with onApplyAllToDevice, the toast appears only when the view model calls back.
 */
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
    // Loads the current macro profile, then expands the sheet passed in, which the MACRO tab wires
    // to the profile list sheet.
    model.readCurrentMacroProfile()
    scope.launch { macroSheetState.expand() }
}

/**
 * Used for the macro step-limit message passed in as macroArg.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

// ==================== Turbo 设置 ====================

private fun onApplyTurboSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    // Sends the turbo settings, then shows the toast right away.
    model.applyTurboSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

private fun onTurboKeySelected(
    scope: CoroutineScope,
    turboKeyRef: MutableState<GamepadTurboKey?>,
    turboKeySheetState: BottomSheetState,
    newTurboKey: GamepadTurboKey,
) {
    turboKeyRef.value = newTurboKey
    scope.launch { turboKeySheetState.expand() }
}

private fun onApplyMotorSettings(
    model: JoyMiV2GamepadSettingsViewModel,
    context: Context,
    successMessage: String,
) {
    // Sends the motor and other settings, then shows the toast right away.
    model.applyMotorSettings()
    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
}

/**
 * The key select sheet has a fixed RGB background that is reused as the navigation bar colour,
 * with lightNavigationBar false. skipPeeked makes expand open it fully, and dragHandle is empty so
 * no handle is drawn.
 */
@Composable
private fun JoyMiV2KeySelectBottomSheet(
    state: BottomSheetState,
    keySettingState: KeySettingState,
    currentKeyPair: Pair<GamepadKey, GamepadKey>?,
    scope: CoroutineScope,
    onKeySelected: (GamepadKey) -> Unit
) {
    BottomSheet(
        state = state,
        skipPeeked = true,
        backgroundColor = Color(41, 37, 38),
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = false,
            navigationBarColor = Color(41, 37, 38)
        ),
        dragHandle = {}
    ) {
        // The sheet state goes into the content so the close action can collapse this same sheet.
        keySelectBottomSheetContent(
            keySettingState = keySettingState,
            currentKeyPair = currentKeyPair,
            onKeySelected = onKeySelected,
            scope = scope,
            keySelectSheetState = state
        )
    }
}

/**
 * The source keys come from unzip().first. For example, a change list [(A, B), (X, Y)] unzips to
 * ([A, X], [B, Y]), so the sheet offers A and X.
 */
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
        keyList = keySettingState.keyChangeList.unzip().first,
        onClickKey = onKeySelected,
        onClickClose = { hideKeySelectSheet(scope, keySelectSheetState) }
    )
}

/**
 * Only collapses the sheet; the stored key pair is left as it is.
 */
private fun hideKeySelectSheet(scope: kotlinx.coroutines.CoroutineScope, sheetState: BottomSheetState) {
    scope.launch { sheetState.collapse() }
}

/**
 * The keyboard sheet uses a white background with a light navigation bar, and skips the peek state
 * like every other sheet here.
 */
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
        backgroundColor = Color.White,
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
    // Draws nothing until a config has been clicked. The picker allows at most 2 modifier keys and
    // 3 regular keys out of every HidKeyboardKey entry.
    currentConfig?.let {
        KeyboardSelectBottomSheet(
            currentConfig = it,
            keyList = HidKeyboardKey.entries,
            maxModifierKeys = 2,
            maxRegularKeys = 3,
            onConfirmConfig = { config ->
                selectKeyboardEntry(model, scope, keyboardSelectSheetState, config)
            },
            onClickClose = { hideKeyboardSelectSheet(scope, keyboardSelectSheetState) }
        )
    }
}

/**
 * Confirming a keyboard entry writes it to the view model and collapses the sheet.
 */
private fun selectKeyboardEntry(
    viewModel: JoyMiV2GamepadSettingsViewModel,
    scope: CoroutineScope,
    sheetState: BottomSheetState,
    newConfig: JoyMiKeyboardConfig
) {
    // The confirmed config is split into its key, fn and kb fields for the view model.
    viewModel.updateKeyboardConfig(newConfig.key, newConfig.fn, newConfig.kb)
    scope.launch {
        sheetState.collapse()
    }
}

/**
 * Closing collapses the sheet without writing anything to the view model.
 */
private fun hideKeyboardSelectSheet(scope: CoroutineScope, sheetState: BottomSheetState) {
    scope.launch {
        sheetState.collapse()
    }
}

/**
 * The option list is read from viewModel.mouseUIState.value while the sheet composes, not from the
 * lifecycle-collected state the parent holds.
 */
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
        backgroundColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        // With no clicked config, the sheet body is empty and nothing is drawn.
        if (currentClickMouseConfig == null) return@BottomSheet
        // On confirm, newConfig is stored under its own key, and the sheet collapses after the
        // write.
        MouseSelectBottomSheet(
            currentConfig = currentClickMouseConfig,
            mouseConfigList = viewModel.mouseUIState.value.selectMouseConfig,
            onConfirmConfig = { newConfig ->
                viewModel.updateMouseConfig(newConfig.key, newConfig)
                scope.launch {
                    sheetState.collapse()
                }
            },
            onClickClose = {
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
        backgroundColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        // The confirmed keys are stored under the clicked config's key. maxMediaKeys limits the
        // choice to one key from HidConsumerKey.selectableEntries.
        if (currentClickMediaKeyConfig == null) return@BottomSheet
        MediaKeySelectBottomSheet(
            currentConfig = currentClickMediaKeyConfig,
            mediaKeyList = HidConsumerKey.selectableEntries,
            maxMediaKeys = 1,
            onConfirmKeysConfig = { selectedHidKeys ->
                viewModel.updateMediaKeyConfig(currentClickMediaKeyConfig.key, selectedHidKeys)
                scope.launch {
                    sheetState.collapse()
                }
            },
            onClickClose = {
                scope.launch {
                    sheetState.collapse()
                }
            }
        )
    }
}

/**
 * The turbo sheet draws nothing until a turbo key is stored. Confirm writes the chosen state and
 * cancel only collapses.
 */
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
        backgroundColor = Color.White,
        behaviors = behaviors,
        dragHandle = { }
    ) {
        if (currentClickKeyTurbo == null) return@BottomSheet
        KeyTurboSelectContent(
            turboKey = currentClickKeyTurbo,
            onClickConfirm = {
                keyTurboStateSelected(viewModel, currentClickKeyTurbo, scope, keyTurboSheetState, it)
            },
            onClickCancel = {
                keyTurboSheetClosed(scope, keyTurboSheetState)
            }
        )
    }
}

/**
 * copy keeps every other field of the clicked key and replaces only its state, and the resulting
 * key is passed to updateTurboKey before the sheet collapses.
 */
private fun keyTurboStateSelected(
  model: JoyMiV2GamepadSettingsViewModel,
  key: GamepadTurboKey,
  scope: CoroutineScope,
  state: BottomSheetState,
  config: GamepadTurboKeyState,
) {
  model.updateTurboKey(key.copy(state = config))
  scope.launch { state.collapse() }
}

/**
 * Cancel leaves the view model untouched.
 */
private fun keyTurboSheetClosed(
  scope: CoroutineScope,
  state: BottomSheetState
) {
  scope.launch { state.collapse() }
}

/**
 * Turning recording on and off toggles the view model flag directly. Manual start and finish run
 * the suspend extensions below in the screen scope, and step edits are bound straight to view
 * model method references.
 */
@Composable
private fun JoyMiV2MacroRecordBottomSheet(
  macroRecordingSheetState: BottomSheetState,
  macroUIState: MacroSettingState,
  scope: CoroutineScope,
  viewModel: JoyMiV2GamepadSettingsViewModel,
) {
  // Stop ends the recording like manual entry does; cancel only clears the record flag. The
  // recorded draft is removed only by onClearRecording.
  BottomSheet(
    macroRecordingSheetState,
    skipPeeked = true,
    backgroundColor = Color.White,
    // White navigation bar with dark icons while the dialog sheet is shown
    behaviors = BottomSheetDefaults.dialogSheetBehaviors(
      lightNavigationBar = true,
      navigationBarColor = Color.White,
    ),
    dragHandle = {},
    content = {
      MacroRecordingBottomSheet(
        macroState = macroUIState,
        onStartRecord = { viewModel.updateMacroRecordState(true) },
        onManualStartRecord = { scope.launch { macroRecordingSheetState.startRecordingSession(viewModel) } },
        onStopRecord = {
          viewModel.updateMacroRecordState(false)
          scope.launch { macroRecordingSheetState.finishRecordingSession(viewModel) }
        },
        onManualFinishRecord = { scope.launch { macroRecordingSheetState.finishRecordingSession(viewModel) } },
        onCancelRecord = { viewModel.updateMacroRecordState(false) },
        onSetStepDuration = viewModel::setMacroStepDuration,
        onSetInterval = viewModel::setMacroIntervalDuration,
        onInsertManualStep = viewModel::insertManualMacroStep,
        onDeleteStep = viewModel::deleteMacroStep,
        onClearRecording = viewModel::clearMacroRecordingDraft,
      )
    },
  )
}

/**
 * Manual entry starts from the steps already saved, with the recording sheet open.
 */
private suspend fun BottomSheetState.startRecordingSession(viewModel: JoyMiV2GamepadSettingsViewModel) {
    // Preparing data before expand means the sheet opens with the prepared steps already loaded.
    viewModel.prepareRecordData()
    expand()
}

/**
 * Manual entry ends like a recording does: the sheet closes, the draft becomes the macro data and
 * is applied.
 */
internal suspend fun BottomSheetState.finishRecordingSession(viewModel: JoyMiV2GamepadSettingsViewModel) {
    // collapse suspends first, so the draft is turned into macro data and applied only after the
    // sheet has closed.
    collapse()
    viewModel.updateMacroData()
    // No callback is passed here, unlike onApplyMacroSettings, which hands in the success toast.
    viewModel.applyMacroSettings()
}

/**
 * Confirming a profile puts its steps into the current macro; creating and editing
 * profiles happen inside the sheet. Sharing calls onClickShare before the share sheet expands.
 */
@Composable
private fun JoyMiV2MacroProfileListSheet(
  macroProfilesSheetState: BottomSheetState,
  macroUIState: MacroSettingState,
  scope: CoroutineScope,
  viewModel: JoyMiV2GamepadSettingsViewModel,
  macroShareSheetState: BottomSheetState,
  onClickScan: () -> Unit,
  onClickShare: (MacroProfile) -> Unit,
  qrcodeResult: String,
  addFinished: () -> Unit,
) {
  // Confirming a profile updates the selection but does not collapse the sheet; only cancel
  // collapses it. The scan result and its reset callback are passed through so the sheet can
  // import the scanned text and clear it afterwards.
  BottomSheet(
    macroProfilesSheetState,
    skipPeeked = true,
    backgroundColor = Color.White,
    // White navigation bar with dark icons while the dialog sheet is shown
    behaviors = BottomSheetDefaults.dialogSheetBehaviors(
      lightNavigationBar = true,
      navigationBarColor = Color.White,
    ),
    dragHandle = {},
    content = {
      MacroProfilesBottomSheet(
        currentProfile = macroUIState.selectedProfile,
        onClickCancel = { scope.launch { macroProfilesSheetState.collapse() } },
        onClickConfirm = { viewModel.updateCurrentMacroSelectProfile(it) },
        onClickShare = {
          onClickShare(it)
          scope.launch { macroShareSheetState.expand() }
        },
        onClickScan = onClickScan,
        qrcodeResult = qrcodeResult,
        addFinished = addFinished,
      )
    },
  )
}

/**
 * Shows the profile last stored by the list sheet's share action, with a close action that only
 * collapses this sheet.
 */
@Composable
private fun JoyMiV2MacroProfileShareBottomSheet(
    state: BottomSheetState,
    profile: MacroProfile?,
    scope: CoroutineScope
) {
    // White navigation bar with light icons to match the sheet background
    val shareSheetBehaviors = BottomSheetDefaults.dialogSheetBehaviors(
        lightNavigationBar = true,
        navigationBarColor = Color.White
    )
    // Same white, peek-skipping, handle-less sheet setup as the other white sheets.
    BottomSheet(
        state = state,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = shareSheetBehaviors,
        dragHandle = {}
    ) {
        // Same guard as the other sheets: no profile picked means empty content.
        if (profile == null) return@BottomSheet
        MacroProfileShareSheet(
            currentProfile = profile,
            onClickClose = { scope.launch { state.collapse() } }
        )
    }
}

/**
 * Returns the tab items in display order, each with its label, icon and type. The first item
 * becomes the default tab and the fallback when a saved tab has no item here.
 */
fun getJoyMiV2GamepadFeatures(context: Context): List<GamepadTabItem> = listOf(
    GamepadTabItem(context.getString(R.string.text_tab_change_key), R.drawable.ic_configure_tabbar_key, GamepadTabType.KEY),
    GamepadTabItem(context.getString(R.string.text_tab_keyboard), R.drawable.ic_configure_tabbar_keyboard, GamepadTabType.KEYBOARD),
    GamepadTabItem(context.getString(R.string.text_tab_mouse), R.drawable.ic_configure_tabbar_mouse, GamepadTabType.MOUSE),
    GamepadTabItem(context.getString(R.string.text_tab_media_key), R.drawable.ic_configure_tabbar_media, GamepadTabType.FUNCTION),
    GamepadTabItem(context.getString(R.string.text_tab_touch), R.drawable.ic_configure_tabbar_key, GamepadTabType.TOUCH),
    GamepadTabItem(context.getString(R.string.text_tab_joystick), R.drawable.ic_configure_tabbar_joystick, GamepadTabType.JOYSTICK),
    GamepadTabItem(context.getString(R.string.text_tab_macro), R.drawable.ic_configure_tabbar_macro, GamepadTabType.MACRO),
    GamepadTabItem(context.getString(R.string.text_tab_other), R.drawable.ic_configure_tabbar_other, GamepadTabType.OTHERS)
)
