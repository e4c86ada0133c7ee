/*
 * Builds the gamepad settings screen: a tab bar of the feature tabs the connected device reports,
 * one settings panel per tab, and six bottom sheets for picking keys, turbo states, colours, macro
 * steps, macro profiles and profile sharing. Panels and sheets send every edit to the settings
 * view model, and the Apply buttons tell it to write the settings out. Small remembered states
 * hand data from a panel to a sheet: a panel first stores the clicked key, colour or profile, then
 * expands the sheet, which reads that state when it recomposes. Key monitoring starts when the
 * screen enters composition and stops when it leaves it. Leaving the screen also applies any macro
 * changes that were not yet applied.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import com.dokar.sheets.rememberBottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.DeviceFeature
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.GamepadTabBar
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.components.bottomsheets.ColorPickerContent
import top.cydatec.android.client.ui.components.bottomsheets.KeySelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyTurboSelectContent
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfileShareSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfilesBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroRecordingBottomSheet
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.MacroSettingState

/**
 * Main screen for gamepad settings with tabs and configuration panels.
 *
 * @param navController Navigation controller.
 * @param viewModel The gamepad settings view model.
 */
@Composable
fun GamepadMainScreen(
    navController: NavController,
    viewModel: GamepadSettingsViewModel = hiltViewModel(),
    sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(),
    onClickScan: () -> Unit = {}
) {
    // Holds the latest QR scan text for the macro profile sheet. The effect below copies each
    // non-null scan result into it. The profile sheet's addFinished callback resets it to empty
    // once the text has been used.
    val scanResult2 = remember { mutableStateOf("") }
    // Observed as LiveData, so the value is null until the shared scan view model posts a result.
    val scanSucceed by sharedScanViewModel.scanResult.observeAsState()
    LaunchedEffect(scanSucceed) {
        // The effect is keyed on the observed value, so it runs again only when the scan result
        // changes.
        if (scanSucceed != null) scanResult2.value = scanSucceed ?: ""
    }
    // Start monitoring gamepad on this screen
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the monitor starts once each time the screen enters composition, not
        // on every recomposition.
        viewModel.startKeyMonitor()
    }

    // Stop monitoring when leaving this screen
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition, which includes navigateUp from the app bar or
        // from the full gamepad reset.
        onDispose {
            // Stops the monitor that was started above, so key monitoring runs only while this
            // screen is shown.
            viewModel.stopKeyMonitor()
            // Reads the view model's current flow value rather than the collected state, because
            // collection may already have stopped at dispose time.
            if (viewModel.macroUIState.value.isMacroChanged) {
                // Writes pending macro edits to the device without an Apply press, so leaving the
                // screen does not drop them.
                viewModel.applyMacroSettings()
            }
        }
    }
    // This scope is tied to the composition. Every sheet expand and collapse below is a suspend
    // call, so all of them are launched from it.
    val coroutineScope = rememberCoroutineScope()

    // Collect UI states
    val keyUIState = viewModel.keyUIState.collectAsStateWithLifecycle()
    // Every panel state is collected with lifecycle awareness, so updates are collected only while
    // the lifecycle is at least STARTED.
    val joystickUIState = viewModel.joystickUIState.collectAsStateWithLifecycle()
    // The trigger panel reads from this state.
    val triggerUIState = viewModel.triggerUIState.collectAsStateWithLifecycle()
    // The turbo panel reads from this state.
    val turboUIState = viewModel.turboUIState.collectAsStateWithLifecycle()
    // The light panel reads from this state.
    val lightUIState = viewModel.lightUIState.collectAsStateWithLifecycle()
    // The Others panel reads from this state.
    val otherUIState = viewModel.otherUIState.collectAsStateWithLifecycle()
    // The macro panel, the record sheet and the profile list sheet all read this one state.
    val macroUIState = viewModel.macroUIState.collectAsStateWithLifecycle()

    // Collect device info
    val deviceInfo = CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()

    // Collect device features
    val deviceFeatures = BleManager.deviceFeatures
    // Captured here because the toast callbacks and getGamepadFeatures run outside of composition.
    val context = LocalContext.current
    // The feature list is read directly from BleManager and rebuilt on every recomposition. The
    // saveable tab below uses the first item only as its initial value, so the chosen tab stays
    // the same across recompositions and configuration changes.
    val gamepadFeatures = getGamepadFeatures(deviceFeatures, context)

    // Selected tab
    val selectedTab = rememberSaveable { mutableStateOf(gamepadFeatures.firstOrNull()?.tab) }
    // The profile shown by the share sheet. It is set by the list sheet's share callback just
    // before the share sheet expands.
    val selectedProfile = remember { mutableStateOf<MacroProfile?>(null) }
    // Bottom sheet states
    val keySelectPairState = remember { mutableStateOf<Pair<GamepadKey, GamepadKey?>?>(null) }
    // The turbo key that was clicked last. The turbo sheet shows no content while this is null.
    val keyTurboState = remember { mutableStateOf<GamepadTurboKey?>(null) }
    // The light colour that was clicked last. The colour picker sheet shows no content while this
    // is null.
    var lightColorState = remember { mutableStateOf<Color?>(null) }
    // Each sheet has its own state. All six sheets are always composed, and only expand and
    // collapse decide whether one is visible.
    val keySelectSheetState = rememberBottomSheetState()
    val keyTurboSelectSheetState = rememberBottomSheetState()
    val colorPickSheetState = rememberBottomSheetState()
    val macroRecordSheetState = rememberBottomSheetState()
    val macroProfileSheetState = rememberBottomSheetState()
    val macroProfileShareSheetState = rememberBottomSheetState()

    // Key select bottom sheet
    KeySelectBottomSheet(
        state = keySelectSheetState,
        keyUIState = keyUIState.value,
        pair = keySelectPairState.value,
        coroutineScope = coroutineScope
    ) { key ->
        keySelectPairState.value?.first?.let { firstKey ->
            viewModel.updateKeyBindingValue(firstKey, key)
        }
        // Collapses the sheet even when no pair is stored, in which case no binding update is
        // made.
        coroutineScope.launch {
            keySelectSheetState.collapse()
        }
    }

    // Key Turbo select bottom sheet
    KeyTurboBottomSheet(keyTurboSelectSheetState, keyTurboState.value, viewModel, coroutineScope)

    // Color picker bottom sheet
    ColorPickerBottomSheet(colorPickSheetState, lightColorState.value, coroutineScope, viewModel)

    // Macro record bottom sheet
    MacroRecordBottomSheet(macroRecordSheetState, macroUIState.value, coroutineScope, viewModel, context)

    // Macro profile share bottom sheet
    MacroProfileShareBottomSheet(macroProfileShareSheetState, selectedProfile.value, coroutineScope)

    // Macro profile list bottom sheet
    MacroProfileListSheet(
        macroProfileSheetState,
        macroUIState.value,
        coroutineScope,
        viewModel,
        macroProfileShareSheetState,
        onClickScan,
        onClickShare = {
            selectedProfile.value = it
        },
        scanResult2.value,
        {
            // Clears the consumed scan text so the profile sheet does not handle the same result
            // again.
            scanResult2.value = ""
        }
    )

    // Get success message from resources
    val successMessage = stringResource(id = R.string.text_apply_successful)
    // stringResource can only be called in composition, so both messages are resolved here for the
    // toast lambdas, which run later on click.
    val stepLimitMessage = stringResource(id = R.string.text_macro_step_limit_exceeded)

    // Only the main content is wrapped in the theme. The bottom sheets composed above sit outside
    // this wrapper.
    IINETheme {
        // Main content
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // App bar
            AppBar(
                title = stringResource(id = R.string.title_custom_controller),
                onBack = { navController.navigateUp() }
            )

            // Tab bar
            GamepadTabBar(
                currentTab = selectedTab.value,
                items = gamepadFeatures,
                onTabSelected = { tab ->
                    selectedTab.value = tab.tab
                }
            )

            // Shows exactly one panel for the selected tab. A null tab, which happens when the
            // device reports no features, falls to the empty else branch and shows nothing.
            Box {
                // Content based on selected tab
                when (selectedTab.value) {
                    // Key remapping: the panel lists the bindings, a clicked key opens the key
                    // select sheet, and Apply writes the key settings.
                    GamepadTabType.KEY -> {
                        // The device image set is looked up from the collected device info. Most
                        // tabs use only its front image.
                        val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo.value)
                        // Apply shows the success toast right after applyKeySettings returns.
                        // Reset only calls the view model and shows no toast.
                        KeyChangeScreen(
                            uiState = keyUIState.value,
                            onClickGamepadKey = { pair ->
                                keySelectPairState.value = pair
                                coroutineScope.launch {
                                    // The pair is stored before this expand, so the sheet
                                    // recomposes with the clicked pair before it opens.
                                    keySelectSheetState.expand()
                                }
                            },
                            imageId = deviceImage.front,
                            onClickApply = {
                                viewModel.applyKeySettings()
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
                                    .show()
                            },
                            onClickReset = {
                                viewModel.resetKeySettings()
                            },
                        )
                    }

                    // The joystick panel sends each control change to the view model one at a
                    // time, and those changes reach the device only when Apply calls
                    // applyJoystickSettings.
                    GamepadTabType.JOYSTICK -> {
                        val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo.value)
                        // The side selection, X and Y axis values, dead zone range and curve
                        // profile each go to their own view model update method.
                        JoystickScreen(
                            uiState = joystickUIState.value,
                            imageId = deviceImage.front,
                            onChangeJoystickSide = { side ->
                                viewModel.updateJoystickSideSelectValue(side)
                            },
                            onClickApply = {
                                viewModel.applyJoystickSettings()
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
                                    .show()
                            },
                            onClickReset = {
                                viewModel.resetJoystickSettings()
                            },
                            onXAxisChanged = { value ->
                                viewModel.updateJoystickXAxisValue(
                                    value
                                )
                            },
                            onYAxisChanged = { value ->
                                viewModel.updateJoystickYAxisValue(
                                    value
                                )
                            },
                            onDeadZoneChanged = { range ->
                                viewModel.updateJoystickDeadZoneValue(
                                    range
                                )
                            },
                            onCurveChanged = { profile ->
                                viewModel.updateJoystickCurveValue(profile)
                            }
                        )
                    }

                    // The trigger panel shows the front image as its background and the top image
                    // as the display image.
                    GamepadTabType.TRIGGER -> {
                        // Used for the background image only.
                        val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo.value)
                        // Used only for its top image below.
                        val drawableValue = DeviceResourceManager.getDeviceImage(deviceInfo.value)
                        // The top image can be null for some devices, so the fallback drawable is
                        // used in that case.
                        val topBodyImage =
                            drawableValue.top ?: R.drawable.gamepad_1002_2016_top
                        // Dead zone and curve changes go to the view model. Apply writes them and
                        // then shows the success toast.
                        TriggerScreen(
                            uiState = triggerUIState.value,
                            bgImageId = deviceImage.front,
                            displayImageId = topBodyImage,
                            onClickApply = {
                                viewModel.applyTriggerSettings()
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
                                    .show()
                            },
                            onClickReset = {
                                viewModel.resetTriggerSettings()
                            },
                            onDeadZoneChanged = { range ->
                                viewModel.updateTriggerDeadZoneValue(
                                    range
                                )
                            },
                            onCurveChanged = { curve ->
                                viewModel.updateTriggerCurveValue(
                                    curve
                                )
                            }
                        )
                    }

                    // The macro panel is drawn over the back image of the device.
                    GamepadTabType.MACRO -> {
                        val backImage = DeviceResourceManager.getDeviceImage(deviceInfo.value).back

                        // Unlike the other tabs, Apply here calls applyMacroSettings without a
                        // success toast. Going over the step limit shows the limit message
                        // instead.
                        MacroScreen(
                            uiState = macroUIState.value,
                            imageId = backImage,
                            onChangeMacroIndex = { macro ->
                                viewModel.updateMacroSelectIndex(macro)
                            },
                            onClickEdit = {
                                coroutineScope.launch {
                                    // Editing goes through a helper that takes the view model and
                                    // the record sheet state, while Record below just expands the
                                    // same sheet.
                                    prepareAndExpandMacroRecordingSheet(viewModel, macroRecordSheetState)
                                }
                            },
                            onLoopStateChanged = { changeValue, index ->
                                viewModel.updateMacroLoopState(changeValue, index)
                            },
                            onClickRecord = {
                                coroutineScope.launch {
                                    // Opens the record sheet with whatever macro state the view
                                    // model holds at that moment.
                                    macroRecordSheetState.expand()
                                }
                            },
                            onClickProfile = {
                                coroutineScope.launch {
                                    // Opens the profile list sheet, which reads the selected
                                    // profile from the macro state.
                                    macroProfileSheetState.expand()
                                }
                            },
                            onClickApply = {
                                viewModel.applyMacroSettings()
                            },
                            onClickReset = {
                                viewModel.resetMacroSettings()
                            },
                            onReachMaximumStep = {
                                Toast.makeText(context, stepLimitMessage, Toast.LENGTH_SHORT).show()
                            })
                    }

                    // Turbo settings: a clicked key opens the turbo state sheet, and the speed
                    // goes straight to the view model.
                    GamepadTabType.TURBO -> {

                        // Only the front image is used here.
                        val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo.value)

                        // Apply writes the turbo settings and then shows the success toast. Reset
                        // only calls the view model.
                        TurboScreen(
                            uiState = turboUIState.value,
                            imageId = deviceImage.front,
                            onClickGamepadKey = { key ->
                                keyTurboState.value = key
                                coroutineScope.launch {
                                    // The clicked key is stored before this expand, so the sheet
                                    // opens with that key's content.
                                    keyTurboSelectSheetState.expand()
                                }
                            },
                            onChangeTurboSpeed = { value ->
                                viewModel.updateTurboSpeedValue(value)
                            },
                            onClickApply = {
                                viewModel.applyTurboSettings()
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
                                    .show()
                            },
                            onClickReset = {
                                viewModel.resetTurboSettings()
                            }
                        )
                    }

                    // The light panel layers two images: the body without lights and the light
                    // image on top of it.
                    GamepadTabType.LIGHT -> {
                        // The body image without lights.
                        val lightBodyImage = DeviceResourceManager.getDeviceImage(deviceInfo.value).noLight
                        // The light image drawn on top of the body.
                        val lightImage = DeviceResourceManager.getDeviceImage(deviceInfo.value).light

                        // Breathing switch, breathing speed and brightness each go to their own
                        // view model update. A colour button stores the colour and opens the
                        // picker sheet.
                        LightScreen(
                            uiState = lightUIState.value,
                            imageId = lightBodyImage,
                            lightImageId = lightImage,
                            onClickApply = {
                                viewModel.applyLightSettings()
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
                                    .show()
                            },
                            onClickReset = {
                                viewModel.resetLightSettings()
                            },
                            onBreathSwitchChange = { value ->
                                viewModel.updateLightBreathSwitchValue(
                                    value
                                )
                            },
                            onBreathSpeedChange = { value ->
                                viewModel.updateLightSpeedValue(value)
                            },
                            onBrightnessChange = { value ->
                                viewModel.updateLightBrightnessValue(
                                    value
                                )
                            },
                            onClickColorButton = { color ->
                                lightColorState.value = color
                                coroutineScope.launch {
                                    // The clicked colour is stored first, so the picker opens with
                                    // that colour as its current value.
                                    colorPickSheetState.expand()
                                }
                            }
                        )
                    }

                    // This tab is always added when features are known. Its Apply and Reset act on
                    // the motor settings.
                    GamepadTabType.OTHERS -> {

                        // Only the front image is used here.
                        val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo.value)

                        // After resetGamepadSettingsToDefault the screen navigates up. That
                        // disposes it, which stops key monitoring and applies macro edits if the
                        // macro state is marked as changed.
                        OthersScreen(
                            uiState = otherUIState.value,
                            imageId = deviceImage.front,
                            onClickApply = {
                                viewModel.applyMotorSettings()
                                Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
                                    .show()
                            },
                            onClickReset = {
                                viewModel.resetMotorSettings()
                            },
                            onClickResetAxis = {
                                viewModel.resetGamepadAxis()
                            },
                            onClickResetGamepad = {
                                viewModel.resetGamepadSettingsToDefault()
                                navController.navigateUp()
                            },
                            onMotorIntensityChanged = { value ->
                                viewModel.updateMotorIntensityValue(value)
                            },
                            onShutdownTimeChanged = { value ->
                                viewModel.updateAutoShutdownTimeValue(value)
                            }
                        )
                    }

                    else -> {}
                }
            }
        }
    }
}

/**
 * The macro profile list sheet. Confirming a profile hands it to selectMacroProfile together with
 * this sheet's state. Sharing records the profile through onClickShare and then expands the share
 * sheet. The scan text and its clear callback are passed through to the list content unchanged.
 */
@Composable
private fun MacroProfileListSheet(
    macroProfileSheetState: BottomSheetState,
    macroUIState: MacroSettingState,
    coroutineScope: CoroutineScope,
    viewModel: GamepadSettingsViewModel,
    macroProfileShareSheetState: BottomSheetState,
    onClickScan: () -> Unit,
    onClickShare: (MacroProfile) -> Unit = {},
    qrcodeResult: String = "",
    addFinished: () -> Unit = {},
) {
    // skipPeeked makes the sheet move straight between collapsed and expanded with no peek height.
    // The empty drag handle removes the handle bar.
    BottomSheet(
        state = macroProfileSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        // The currently selected profile comes from the macro state that the parent passes in on
        // each recomposition.
        val profile = macroUIState.selectedProfile

        MacroProfilesBottomSheet(
            currentProfile = profile,
            onClickCancel = {
                coroutineScope.launch {
                    // Cancel only collapses the sheet, and the profile selection stays as it was.
                    macroProfileSheetState.collapse()
                }
            },
            onClickConfirm = { profile ->
                coroutineScope.launch {
                    // Runs inside the launched coroutine because selectMacroProfile takes the
                    // sheet state, which has suspend calls.
                    selectMacroProfile(macroProfileSheetState, viewModel, profile)
                }
            },
            onProfileChanged = {
                viewModel.readCurrentMacroProfile()
            }, onClickShare = {
                onClickShare(it)
                coroutineScope.launch {
                    // onClickShare sets the parent's selectedProfile before this expand, so the
                    // share sheet opens showing the chosen profile.
                    macroProfileShareSheetState.expand()
                }
            },
            onClickScan = onClickScan,
            qrcodeResult = qrcodeResult,
            addFinished = addFinished
        )
    }
}

/**
 * The share sheet shows the profile stored by the list sheet's share callback. Its close button
 * only collapses the sheet.
 */
@Composable
private fun MacroProfileShareBottomSheet(
    macroProfileShareSheetState: BottomSheetState,
    selectedProfile: MacroProfile?,
    coroutineScope: CoroutineScope,
) {
    // Uses the same white dialog-style settings as the other light sheets.
    BottomSheet(
        state = macroProfileShareSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {


        // The profile can be null if the sheet is opened before any share click. The content
        // receives it as is.
        MacroProfileShareSheet(currentProfile = selectedProfile, onClickClose = {
            coroutineScope.launch {
                macroProfileShareSheetState.collapse()
            }
        })
    }

}

/**
 * The macro recording sheet. Its start and stop callbacks switch the view model's record state,
 * and the step, interval, insert, delete and clear callbacks change the recording draft.
 */
@Composable
private fun MacroRecordBottomSheet(
    macroRecordSheetState: BottomSheetState,
    macroUIState: MacroSettingState,
    coroutineScope: CoroutineScope,
    viewModel: GamepadSettingsViewModel,
    context: Context
) {
    // Uses the same white dialog-style settings as the other light sheets.
    BottomSheet(
        state = macroRecordSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        // The automatic start and stop keep the sheet open, while the manual variants collapse and
        // re-expand it around the recording.
        MacroRecordingBottomSheet(
            macroState = macroUIState,
            onStartRecord = {
                viewModel.updateMacroRecordState(true)

            },
            onManualStartRecord = {
                coroutineScope.launch {
                    // collapse suspends until it finishes, so recording is switched on only after
                    // the sheet is hidden.
                    macroRecordSheetState.collapse()
                    // The record state switches on only after the collapse above has finished.
                    viewModel.updateMacroRecordState(true)
                }
            },
            onStopRecord = {
                viewModel.updateMacroRecordState(false)
                coroutineScope.launch { finishMacroRecording(macroRecordSheetState, viewModel) }
            },
            onManualFinishRecord = {
                coroutineScope.launch {
                    // Recording is switched off first, then the sheet reopens to show the recorded
                    // steps.
                    viewModel.updateMacroRecordState(false)
                    // Reopens the sheet to show the steps that were just recorded.
                    macroRecordSheetState.expand()
                }
            },
            onCancelRecord = {
                coroutineScope.launch { collapseMacroRecordSheetAndCancel(macroRecordSheetState, viewModel) }
            },
            onSetStepDuration = { keys, duration ->
                viewModel.setMacroStepDuration(keys, duration)
            },
            onSetInterval = { item, duration ->
                viewModel.setMacroIntervalDuration(
                    item, duration
                )
            },
            onInsertManualStep = { keys, duration ->
                viewModel.insertManualMacroStep(keys, duration)
            },
            onDeleteStep = {
                viewModel.deleteMacroStep(it)
            },
            onClearRecording = {
                viewModel.clearMacroRecordingDraft()
            }
        )
    }

}

/**
 * The colour picker sheet. Confirming stores the new light colour in the view model and closes the
 * sheet, while closing leaves the colour unchanged.
 */
@Composable
private fun ColorPickerBottomSheet(
    colorPickSheetState: BottomSheetState,
    lightColorState: Color?,
    coroutineScope: CoroutineScope,
    viewModel: GamepadSettingsViewModel
) {
    // Uses the same white dialog-style settings as the other light sheets.
    BottomSheet(
        state = colorPickSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {

        // Before any colour button is clicked the state is null, and the sheet body stays empty.
        if (lightColorState != null) {
            // Color picker
            ColorPickerContent(
                currentColor = lightColorState,
                onClickConfirm = { color ->
                    viewModel.updateLightColorValue(color)
                    coroutineScope.launch {
                        // Collapses only after the colour is stored in the view model.
                        colorPickSheetState.collapse()
                    }
                },
                onClickClose = {
                    coroutineScope.launch {
                        colorPickSheetState.collapse()
                    }
                }
            )
        }

    }
}

/**
 * The turbo state sheet. Choosing a state sends an updated copy of the key to the view model and
 * closes the sheet. The trailing lambda is the close action.
 */
@Composable
private fun KeyTurboBottomSheet(
    keyTurboSelectSheetState: BottomSheetState,
    keyTurboState: GamepadTurboKey?,
    viewModel: GamepadSettingsViewModel,
    coroutineScope: CoroutineScope
) {
    // Uses the same white dialog-style settings as the other light sheets.
    BottomSheet(
        state = keyTurboSelectSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        // Before any turbo key is clicked the state is null, and the sheet body stays empty.
        if (keyTurboState != null) {
            // Takes a modifier, the key, a state choice callback and a trailing close callback, in
            // that order.
            KeyTurboSelectContent(
                Modifier,
                keyTurboState,
                { newState: GamepadTurboKeyState ->
                    val newKey = keyTurboState.copy()
                    // The copy is changed instead of the key held in the parent's remembered
                    // state, which keeps its old turbo state.
                    newKey.state = newState

                    // The view model receives the key with the new state set.
                    viewModel.updateTurboKey(newKey)
                    coroutineScope.launch {
                        // Closes the sheet once the update has been handed to the view model.
                        keyTurboSelectSheetState.collapse()
                    }
                }
            ) {
                // The close action collapses the sheet and makes no change.
                coroutineScope.launch {
                    keyTurboSelectSheetState.collapse()
                }
            }
        }
    }
}

/**
 * Bottom sheet for gamepad key selection.
 *
 * @param state BottomSheetState controlling visibility.
 * @param coroutineScope CoroutineScope to hide the sheet.
 */
@Composable
private fun KeySelectBottomSheet(
    state: BottomSheetState,
    keyUIState: KeySettingState,
    pair: Pair<GamepadKey, GamepadKey?>?,
    coroutineScope: CoroutineScope,
    onClickKey: (GamepadKey) -> Unit = {}
) {
    // Unlike the other sheets, this one uses a dark background given as RGB components, with a
    // dark navigation bar to match.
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

        // Only the first element of each pair in keyChangeList is offered as a choice. For
        // example, [(A, B), (X, Y)] gives the choices [A, X].
        KeySelectContent(
            currentKeyPair = pair,
            keyList = keyUIState.keyChangeList.unzip().first,
            onClickKey = onClickKey,
            onClickClose = {
                coroutineScope.launch { state.collapse() }
            }
        )
    }
}

/**
 * Create gamepad tab items based on device features.
 *
 * @param feature Device feature supported.
 * @param context Android context used to load localized titles.
 * @return List<GamepadTabItem> ordered tab items.
 */
fun getGamepadFeatures(feature: DeviceFeature?, context: Context): List<GamepadTabItem> {
    // The tabs are added in a fixed order: key, joystick, trigger, macro, turbo, light, others.
    // The first tab present becomes the default.
    val deviceFeatures = mutableListOf<GamepadTabItem>()
    // Read once and used only for the macro tab condition.
    val device = BleManager.realDeviceInfo
    // With no feature data the list stays empty, even without the Others tab, so the screen opens
    // with no tab selected.
    if (feature == null) return deviceFeatures
    // The change key and turbo flags are compared with 1, while the other flags are read as
    // booleans.
    if (feature.isHasChangeKey == 1) {
        deviceFeatures.add(
            GamepadTabItem(
                title = context.resources.getString(R.string.text_tab_change_key),
                imageId = R.drawable.ic_configure_tabbar_key,
                tab = GamepadTabType.KEY
            )
        )
    }
    // Added when the device reports joysticks.
    if (feature.isHasRock) {
        deviceFeatures.add(
            GamepadTabItem(
                title = context.resources.getString(R.string.text_tab_joystick),
                imageId = R.drawable.ic_configure_tabbar_joystick,
                tab = GamepadTabType.JOYSTICK
            )
        )
    }
    // Added when the device reports triggers.
    if (feature.isHasTrigger) {
        deviceFeatures.add(
            GamepadTabItem(
                title = context.resources.getString(R.string.text_tab_trigger),
                imageId = R.drawable.ic_configure_tabbar_trigger,
                tab = GamepadTabType.TRIGGER
            )
        )
    }
    // The macro tab is left out only when vid is "1002" and pid is "2023" together. A null device
    // makes both comparisons true, so the tab is kept.
    if (feature.isHasMacro && (device?.vid != "1002" || device?.pid != "2023")) {
        deviceFeatures.add(
            GamepadTabItem(
                title = context.resources.getString(R.string.text_tab_macro),
                imageId = R.drawable.ic_configure_tabbar_macro,
                tab = GamepadTabType.MACRO
            )
        )
    }
    // Added when the turbo flag equals 1.
    if (feature.isHasTurbo == 1) {
        deviceFeatures.add(
            GamepadTabItem(
                title = context.resources.getString(R.string.text_tab_turbo),
                imageId = R.drawable.ic_configure_tabbar_turbo,
                tab = GamepadTabType.TURBO
            )
        )
    }
    // Added when the device reports lights.
    if (feature.isHasLamplight) {
        deviceFeatures.add(
            GamepadTabItem(
                title = context.resources.getString(R.string.text_tab_light),
                imageId = R.drawable.ic_configure_tabbar_light,
                tab = GamepadTabType.LIGHT
            )
        )
    }
    // The Others tab is added whenever feature data exists, so a known device always has at least
    // one tab.
    deviceFeatures.add(
        GamepadTabItem(
            title = context.resources.getString(R.string.text_tab_other),
            imageId = R.drawable.ic_configure_tabbar_other,
            tab = GamepadTabType.OTHERS
        )
    )
    // Return list
    return deviceFeatures
}
