/*
 * Builds the controller customization screen. A tab bar picks one of six settings panels, and each
 * panel reads its own StateFlow from GMGamepadSettingsViewModel and sends edits back through that
 * ViewModel's update methods. Five modal bottom sheets are composed up front and stay hidden until
 * a panel callback stores what was tapped in local state and expands the matching sheet on one
 * shared coroutine scope. The Apply button calls applyProfile, then isApplyingProfile drives a
 * loading overlay and profileApplyResult drives a toast. A QR scan result from a shared ViewModel
 * is passed to the macro profile list sheet and cleared when that sheet calls addFinished.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import com.dokar.sheets.rememberBottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.GamepadTabBar
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.components.LoadingIndicator
import top.cydatec.android.client.ui.components.bottomsheets.KeySelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyTurboSelectContent
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfileShareSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfilesBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroRecordingBottomSheet
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.GMMacroSettingState
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.MacroSettingState
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel

/**
 * Entry composable for the screen. The sheet states, the tapped key or turbo key and the profile
 * to share are held here, so a panel callback and the sheet it opens see the same value. The
 * key-select, turbo and share sheets read the value that was stored just before they were
 * expanded.
 */
@Composable
fun GMGamepadMainScreen(navController: NavController,
                        viewModel: GMGamepadSettingsViewModel = hiltViewModel(),
                        sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(), // 注入共享的ViewModel
                        onClickScan: () -> Unit = {},
) {
    // The assignment below runs only when scanResult changes, not on every recomposition, so a
    // cleared scanText stays empty until a new result arrives.
    var scanText by remember { mutableStateOf("") }
    // 收集从二维码页面返回的共享结果
    val scanResult by sharedScanViewModel.scanResult.observeAsState()
    
    // 当有新的扫描结果时更新scanText
    LaunchedEffect(scanResult) {
        // A null result, such as before any scan has returned, leaves scanText unchanged.
        scanResult?.let { result ->
            scanText = result
        }
    }
    // One scope serves every sheet's expand and collapse and the macro callbacks. It is cancelled
    // when this screen leaves composition, and any expand, collapse or ViewModel call still
    // waiting in a launched block is dropped with it.
    val coroutineScope = rememberCoroutineScope()

    // Each panel's state is collected with the lifecycle, so collection pauses while the screen is
    // below the started state and resumes with the latest value.
    val keyUIState by viewModel.keyUIState.collectAsStateWithLifecycle()
    val joystickUIState by viewModel.joystickUIState.collectAsStateWithLifecycle()
    val triggerUIState by viewModel.triggerUIState.collectAsStateWithLifecycle()
    val turboUIState by viewModel.turboUIState.collectAsStateWithLifecycle()
    val otherUIState by viewModel.otherUIState.collectAsStateWithLifecycle()
    val macroUIState by viewModel.macroUIState.collectAsStateWithLifecycle()
    // Device info comes straight from CommonBluetoothManager, not from the ViewModel. Every tab
    // passes it to DeviceResourceManager to pick the controller picture.
    val deviceInfo by CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()

    // 用于显示Toast的上下文
    val context = LocalContext.current
    
    // 获取当前页面
    val gamepadFeatures = getGamepadFeatures(context)
    // rememberSaveable keeps the selected tab across configuration changes. The first entry of the
    // feature list, KEY, is the default. A null tab matches no branch of the when below, so the
    // content area would stay empty.
    val nowFeature = rememberSaveable { mutableStateOf(gamepadFeatures.firstOrNull()?.tab) }
    // Set by the profile list sheet's share action and read by the share sheet. It stays null
    // until the first share, and the share sheet is then given null.
    var currentSelectMacroProfile by remember { mutableStateOf<MacroProfile?>(null) }
    // The first key of the pair is the one whose binding gets replaced when a key is picked in the
    // select sheet. The whole pair is also handed to the sheet for display.
    var currentClickKeyPair by remember { mutableStateOf<Pair<GamepadKey, GamepadKey>?>(null) }
    // Set by the turbo panel before the turbo sheet expands. While it is null the turbo sheet has
    // no content.
    var currentClickKeyTurbo by remember { mutableStateOf<GamepadTurboKey?>(null) }
    // One independent state per sheet, so opening one sheet never changes another's visibility.
    val keySelectBottomSheetState = rememberBottomSheetState()
    val keyTurboBottomSheetState = rememberBottomSheetState()
    val macroRecordingBottomSheetState = rememberBottomSheetState()
    val macroProfilesBottomSheetState = rememberBottomSheetState()
    val macroProfileShareBottomSheetState = rememberBottomSheetState()

    // 按键选择底部列表
    KeySelectBottomSheet(
        sheetState = keySelectBottomSheetState,
        keyUIState = keyUIState,
        currentClickKeyPair = currentClickKeyPair,
        scope = coroutineScope,
        onClickKey = {
            currentClickKeyPair?.first?.let { keyRealValue ->
                // 更新该按键的映射值
                viewModel.updateKeyBindingValue(keyRealValue, it)
            }
            // 关闭弹窗
            coroutineScope.launch {
                keySelectBottomSheetState.collapse()
            }
        }
    )

    // 按键连发底部列表
    KeyTurboBottomSheet(
        keyTurboSheetState = keyTurboBottomSheetState,
        currentClickKeyTurbo = currentClickKeyTurbo,
        viewModel = viewModel,
        scope = coroutineScope,
    )
    
    // 宏录制底部列表
    MacroRecordBottomSheet(
        macroRecordingSheetState = macroRecordingBottomSheetState,
        macroUIState = macroUIState.toMacroRecordingState(),
        scope = coroutineScope,
        viewModel = viewModel,
        context = context,
    )

    // Opened only from the profile list sheet, which sets currentSelectMacroProfile before
    // expanding this sheet.
    MacroProfileShareBottomSheet(
        macroShareSheetState = macroProfileShareBottomSheetState,
        shareProfile = currentSelectMacroProfile,
        scope = coroutineScope,
    )

    // scanText flows in as qrcodeResult. addFinished resets it to empty, so a result that has
    // already been handled is not offered again on a later recomposition.
    MacroProfileListSheet(
        macroProfilesSheetState = macroProfilesBottomSheetState,
        macroUIState = macroUIState.toMacroRecordingState(),
        scope = coroutineScope,
        viewModel = viewModel,
        macroShareSheetState = macroProfileShareBottomSheetState,
        onClickScan = onClickScan,
        onClickShare = { currentSelectMacroProfile = it },
        qrcodeResult = scanText,
        addFinished = { scanText = "" }
    )
    
    // 获取字符串资源
    val applySuccessfulText = stringResource(R.string.text_apply_successful)
    // The strings are read during composition because the toast collector below runs in a
    // coroutine and cannot call stringResource.
    val applyFailedText = stringResource(R.string.text_apply_failed_retry)
    val macroStepLimitExceededText = stringResource(R.string.text_macro_step_limit_exceeded)

    // 监听应用结果
    val isApplyingProfile by viewModel.isApplyingProfile.collectAsStateWithLifecycle()
    
    // 监听Toast
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector starts with the screen and runs until the screen leaves
        // composition. It shows one toast per emitted result, using the texts that were captured
        // when the effect started.
        viewModel.profileApplyResult.collect { isSuccess ->
            val message = if (isSuccess) {
                applySuccessfulText
            } else {
                applyFailedText
            }
            // LocalContext is used so the toast shows on the context that hosts this screen.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    
    // The pair is stored before the sheet expands, so KeySelectBottomSheet already has the tapped
    // key when it becomes visible.
    val onClickKeyChangeCallback: (pair: Pair<GamepadKey,GamepadKey>) -> Unit = { pair ->
        currentClickKeyPair = pair
        coroutineScope.launch { keySelectBottomSheetState.expand() }
    }

    // Only starts the apply. Progress shows through isApplyingProfile and the outcome arrives
    // later on profileApplyResult.
    val clickSaveBtnCallback: () -> Unit = {
        viewModel.applyProfile()
    }

    // The five sheets above are composed outside this theme wrapper. Only the app bar, the tabs
    // and the panels are inside it.
    IINETheme {
        // LoadingIndicator is the Box's last child, so it draws over the whole column while a
        // profile is being applied.
        Box(modifier = Modifier.fillMaxSize()) {
            Column() {
                AppBar(
                    title = stringResource(R.string.title_custom_controller),
                    actions = {
                        TextButton(onClick = clickSaveBtnCallback, modifier = Modifier.padding(end = 10.dp), colors = ButtonDefaults.textButtonColors(contentColor = themeColor, disabledContentColor = Color(0xFFBEBEBE))) {
                            Text(text = stringResource(R.string.action_custom_apply))
                        }
                    },
                    onBack = {
                        navController.navigateUp()
                    },
                )
                // Picking a tab only changes nowFeature. The when below swaps the panel on the
                // next recomposition.
                GamepadTabBar(
                    currentTab = nowFeature.value,
                    items = gamepadFeatures,
                    onTabSelected = { feature -> nowFeature.value = feature.tab },
                )
                Box(modifier = Modifier) {
                    // Only the selected panel is composed. A panel's local UI state is lost when
                    // you switch tabs, but its data stays in the ViewModel flows.
                    when (nowFeature.value) {
                        // The key panel reports a tapped key as a pair, and
                        // onClickKeyChangeCallback opens the key-select sheet for it.
                        GamepadTabType.KEY -> {
                            GMKeyChangeScreen(
                                uiState = keyUIState,
                                imageId = DeviceResourceManager.getDeviceImage(deviceInfo).front,
                                onClickGamepadKey = onClickKeyChangeCallback,
                            )
                        }

                        GamepadTabType.JOYSTICK -> {
                            GMJoystickScreen(
                                state = joystickUIState,
                                imageId = DeviceResourceManager.getDeviceImage(deviceInfo).front,
                                onChangeJoystickSide = {
                                    viewModel.updateJoystickSideSelectValue(it)

                                },
                                onXAxisChanged = {
                                    viewModel.updateJoystickXAxisValue(it)

                                },
                                onYAxisChanged = {
                                    viewModel.updateJoystickYAxisValue(it)

                                },
                                onDeadZoneChanged = {
                                    viewModel.updateJoystickDeadZoneValue(it)

                                },
                                onCurveChanged = {
                                    viewModel.updateJoystickCurveValue(it)

                                },
                            )
                        }

                        // The top-view picture falls back to a fixed drawable when the device has
                        // no top image. The background always uses the front image.
                        GamepadTabType.TRIGGER -> {
                            GMTriggerScreen(
                                uiState = triggerUIState,
                                bgImageId = DeviceResourceManager.getDeviceImage(deviceInfo).front,
                                displayImageId = DeviceResourceManager.getDeviceImage(deviceInfo).top ?: R.drawable.gamepad_1002_2016_top,
                                onDeadZoneChanged = { sideIndex ->
                                    viewModel.updateTriggerDeadZoneValue(sideIndex)
                                },
                                onCurveChanged = { sideIndex ->
                                    viewModel.updateTriggerCurveValue(sideIndex)
                                },
                            )
                        }

                        // The macro panel shows the back image and falls back to a fixed drawable
                        // when the device has none.
                        GamepadTabType.MACRO -> {
                            GMMacroScreen(
                                uiState = macroUIState,
                                imageId = DeviceResourceManager.getDeviceImage(deviceInfo).back ?: R.drawable.gamepad_1002_2016_back,
                                onChangeMacroIndex = { index ->
                                    viewModel.updateMacroSelectIndex(index)
                                },
                                onClickRecord = {
                                    coroutineScope.launch {
                                        // The record state is set before the sheet expands, inside
                                        // the same coroutine. Record opens the sheet with
                                        // recording on, and edit at 276 opens it with recording
                                        // off.
                                        viewModel.updateMacroRecordState(true)
                                        macroRecordingBottomSheetState.expand()
                                    }
                                },
                                onLoopStateChanged = { index, loopCount ->
                                    viewModel.updateMacroLoopState(index, loopCount)
                                },
                                onClickProfile = {
                                    coroutineScope.launch { macroProfilesBottomSheetState.expand() }
                                },
                                onClickEdit = {
                                    coroutineScope.launch {
                                        // Same sheet as record, opened with recording off so
                                        // existing steps can be edited by hand.
                                        viewModel.updateMacroRecordState(false)
                                        macroRecordingBottomSheetState.expand()
                                    }
                                },
                                onReachMaximumStep = {
                                    Toast.makeText(context, macroStepLimitExceededText, Toast.LENGTH_SHORT).show()
                                },
                            )
                        }

                        // A tapped turbo key is stored before its sheet expands, so the sheet is
                        // composed with that key.
                        GamepadTabType.TURBO -> {
                            GMTurboScreen(
                                state = turboUIState,
                                imageId = DeviceResourceManager.getDeviceImage(deviceInfo).front,
                                onChangeTurboSpeed = { percentage ->
                                    viewModel.updateTurboSpeedValue(percentage)
                                },
                                onClickGamepadKey = { key ->
                                    currentClickKeyTurbo = key
                                    coroutineScope.launch { keyTurboBottomSheetState.expand() }
                                }
                            )
                        }

                        // Reset calls the ViewModel and leaves the screen right away, without
                        // waiting for any result from the reset.
                        GamepadTabType.OTHERS -> {
                            GMOthersScreen(
                                uiState = otherUIState,
                                imageId = DeviceResourceManager.getDeviceImage(deviceInfo).front,
                                onClickResetGamepad = {
                                    // 重置样式并退出
                                    viewModel.resetGamepadSettingsToDefault()
                                    navController.navigateUp()
                                },
                                onMotorIntensityChanged = { percentage ->
                                    viewModel.updateMotorIntensityValue(percentage)
                                },
                                onClickMotorTest = {
                                    viewModel.triggerVibrationTest()
                                },
                            )
                        }

                        else -> {}
                    }
                }
            }

            // Loading指示器
            LoadingIndicator(
                visible = isApplyingProfile,
                text = stringResource(R.string.text_loading)
            )
        }
    }
}

/**
 * A modal sheet that lists macro profiles. Confirm picks a profile, share hands a profile to the
 * share sheet, and scan starts the QR flow, whose result comes back as qrcodeResult.
 */
@Composable
private fun MacroProfileListSheet(
    macroProfilesSheetState: BottomSheetState,
    macroUIState: MacroSettingState,
    scope: CoroutineScope,
    viewModel: GMGamepadSettingsViewModel,
    macroShareSheetState: BottomSheetState,
    onClickScan: () -> Unit,
    onClickShare: (MacroProfile) -> Unit = {},
    qrcodeResult: String = "",
    addFinished: () -> Unit = {}
) {
    // skipPeeked makes expand go straight to the open sheet instead of stopping at a peek height.
    // The empty dragHandle hides the handle bar.
    BottomSheet(
        state = macroProfilesSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // The profile list marks the ViewModel's currently selected profile.
        val currentSelect = macroUIState.selectedProfile
        MacroProfilesBottomSheet(
            currentProfile = currentSelect,
            onClickCancel = {
                scope.launch {
                    // Cancel only closes the sheet and leaves the selection as it was.
                    macroProfilesSheetState.collapse()
                }
            },
            onClickConfirm = { profile ->
                scope.launch {
                    // collapse suspends until the sheet closes, so the selection updates
                    // afterwards. If the scope is cancelled first, the update never runs.
                    macroProfilesSheetState.collapse()
                    viewModel.updateCurrentMacroSelectProfile(profile)
                }
            },
            onProfileChanged = {
                viewModel.readCurrentMacroProfile()
            },
            onClickShare = { profile ->
                onClickShare(profile)
                scope.launch { macroShareSheetState.expand() }
            },
            onClickScan = onClickScan,
            qrcodeResult = qrcodeResult,
            addFinished = addFinished
        )
    }
}

/**
 * Shows the profile chosen in the list sheet for sharing. Its only action is closing itself.
 */
@Composable
private fun MacroProfileShareBottomSheet(
    macroShareSheetState: BottomSheetState,
    shareProfile: MacroProfile?,
    scope: CoroutineScope,
) {
    BottomSheet(
        state = macroShareSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // Can receive null if the sheet is shown before any profile was chosen for sharing.
        MacroProfileShareSheet(
            currentProfile = shareProfile,
            onClickClose = {
                scope.launch {
                    macroShareSheetState.collapse()
                }
            },
        )
    }
}


/**
 * Hosts the recording and editing sheet for the macro steps. Each edit is forwarded to a matching
 * ViewModel method.
 */
@Composable
private fun MacroRecordBottomSheet(
    macroRecordingSheetState: BottomSheetState,
    macroUIState: MacroSettingState,
    scope: CoroutineScope,
    viewModel: GMGamepadSettingsViewModel,
    context: android.content.Context,
) {
    // Built from the macro state mapped by toMacroRecordingState, which adds a 60-step limit for
    // each macro index.
    BottomSheet(
        state = macroRecordingSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // Manual entry only stops live recording here, and the draft itself is dropped through
        // onClearRecording.
        MacroRecordingBottomSheet(
            macroState = macroUIState,
            onStartRecord = {
                viewModel.updateMacroRecordState(true)
            },
            onManualFinishRecord = {
                scope.launch {
                    // Recording is switched off before applyMacroRecordingSettings runs, because
                    // both calls share one coroutine. onStopRecord below sets the flag
                    // synchronously and then launches the same helper.
                    viewModel.updateMacroRecordState(false)
                    applyMacroRecordingSettings(macroRecordingSheetState, viewModel)
                }
            },
            onStopRecord = {
                viewModel.updateMacroRecordState(false)
                scope.launch { applyMacroRecordingSettings(macroRecordingSheetState, viewModel) }
            },
            onCancelRecord = {
                scope.launch {
                    // The recording is discarded before the sheet collapses, so the sheet never
                    // shows a cancelled draft while it closes.
                    viewModel.cancelMacroRecording()
                    macroRecordingSheetState.collapse()
                }
            },
            onManualStartRecord = {
                viewModel.updateMacroRecordState(false)
            },
            onSetStepDuration = { time, index ->
                // The sheet hands the new duration; adjustMacroStepDuration adds to the current one.
                viewModel.adjustMacroStepDuration(time - viewModel.macroUIState.value.recordingKeyList[index].duration, index)
            },
            onSetInterval = { time, index ->
                viewModel.setMacroIntervalDuration(time, index)
            },
            onInsertManualStep = { keyList, index ->
                viewModel.insertManualMacroStep(keyList, index)
            },
            onDeleteStep = { keyIndex ->
                viewModel.deleteMacroStep(keyIndex)
            },
            onClearRecording = {
                viewModel.cancelMacroRecording()
            },
        )
    }
}

/**
 * Lets the user set a turbo state for the key stored by the turbo panel. Confirm sends the key
 * with its new state to the ViewModel.
 */
@Composable
private fun KeyTurboBottomSheet(
    keyTurboSheetState: BottomSheetState,
    currentClickKeyTurbo: GamepadTurboKey?,
    viewModel: GMGamepadSettingsViewModel,
    scope: CoroutineScope,
) {
    BottomSheet(
        state = keyTurboSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // With no key chosen, the sheet is composed with no content.
        currentClickKeyTurbo?.let {
            // On confirm, the new state is set on the result of copy() and that key is passed to
            // updateTurboKey. Cancel only closes the sheet.
            KeyTurboSelectContent(
                turboKey = it,
                onClickConfirm = { state ->
                    val newKey = it.copy()
                    newKey.state = state
                    viewModel.updateTurboKey(newKey)
                    // 关闭弹窗
                    scope.launch {
                        keyTurboSheetState.collapse()
                    }
                },
                onClickCancel = {
                    // 关闭弹窗
                    scope.launch {
                        keyTurboSheetState.collapse()
                    }
                }
            )
        }
    }
}

/**
 * Builds the sheet state from the macro settings. Every macro allows at most 60 steps, and the list
 * holds one entry per index up to the highest second value in macroKeyIndexes. For example, second
 * values 0, 2 and 3 give four limits of 60.
 */
private fun GMMacroSettingState.toMacroRecordingState(): MacroSettingState {
    // With no macro indexes, maxIndex is 0, so the result still holds one limit of 60.
    val maxIndex = macroKeyIndexes.maxOfOrNull { it.second } ?: 0
    // Every field except maximumSteps is passed through unchanged from the ViewModel's macro
    // state.
    return MacroSettingState(
        supportKeyList = supportKeyList,
        recordKeyLinearList = recordKeyLinearList,
        isRecording = isRecording,
        recordingKeyList = recordingKeyList,
        recordingKeyLinearList = recordingKeyLinearList,
        macroKeyIndexes = macroKeyIndexes,
        maximumSteps = List(maxIndex + 1) { 60 },
        isMaximumStepReached = isMaximumStepReached,
        macroData = macroData,
        originalMacroData = originalMacroData,
        selectedSegmentIndex = selectedSegmentIndex,
    )
}

/**
 * 按键选择底部列表
 */
@Composable
private fun KeySelectBottomSheet(
    sheetState: BottomSheetState,
    keyUIState: KeySettingState,
    currentClickKeyPair: Pair<GamepadKey, GamepadKey>?,
    scope: CoroutineScope,
    onClickKey: (GamepadKey) -> Unit = {}
) {
    // The only sheet with a dark background. lightNavigationBar is false so the navigation bar
    // matches that dark colour.
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color(41, 37, 38),
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = false, navigationBarColor = Color(41, 37, 38)),
        dragHandle = {},
    ) {
        // keyChangeList holds pairs, and only the first key of each pair is listed, in the same
        // order. For example, [(A, B), (X, Y)] gives [A, X].
        val reordered = keyUIState.keyChangeList.unzip().first
        KeySelectContent(
            currentKeyPair = currentClickKeyPair,
            keyList = reordered,
            onClickKey = onClickKey,
            onClickClose = {
                // 关闭弹窗
                scope.launch {
                    sheetState.collapse()
                }
            }
        )
    }
}

/**
 * Returns the six tabs in a fixed order, which sets both the tab bar order and the default tab,
 * KEY. Labels are read from the context's resources on each call, and the screen calls this on
 * every recomposition.
 */
fun getGamepadFeatures(context: Context): List<GamepadTabItem> {
    // apply returns the filled mutable list, which is then exposed as a read-only List.
    return mutableListOf<GamepadTabItem>().apply {
        add(
            GamepadTabItem(
                context.resources.getString(R.string.text_tab_change_key), R.drawable.ic_configure_tabbar_key, GamepadTabType.KEY
            )
        )
        add(
            GamepadTabItem(
                context.resources.getString(R.string.text_tab_joystick), R.drawable.ic_configure_tabbar_joystick, GamepadTabType.JOYSTICK
            )
        )
        add(
            GamepadTabItem(
                context.resources.getString(R.string.text_tab_trigger), R.drawable.ic_configure_tabbar_trigger, GamepadTabType.TRIGGER
            )
        )
        add(
            GamepadTabItem(
                context.resources.getString(R.string.text_tab_macro), R.drawable.ic_configure_tabbar_macro, GamepadTabType.MACRO
            )
        )
        add(
            GamepadTabItem(
                context.resources.getString(R.string.text_tab_turbo), R.drawable.ic_configure_tabbar_turbo, GamepadTabType.TURBO
            )
        )
        add(
            GamepadTabItem(
                context.resources.getString(R.string.text_tab_other), R.drawable.ic_configure_tabbar_other, GamepadTabType.OTHERS
            )
        )
    }
}
