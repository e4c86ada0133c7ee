/*
 * Builds the gamepad customization screen, where a tab bar switches between key, joystick, macro,
 * turbo, light and other settings, each drawn from its own view-model state flow. Three bottom
 * sheets, for key remapping, turbo state and light color, are composed beside the tab content. A
 * content screen stores the tapped item in local state and expands its sheet. The sheet then
 * writes the choice through the view model and collapses itself. Apply and reset buttons call the
 * view model directly, and each success message it emits becomes a toast.
 */
package top.cydatec.android.client.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.GamepadTabBar
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.components.bottomsheets.ColorPickerContent
import top.cydatec.android.client.ui.components.bottomsheets.KeySelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyTurboSelectContent
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel

/**
 * 手柄自定义主屏幕：通过 TabBar 切换按键、摇杆、宏、连发、灯光及其他设置。
 */
@Composable
fun MTDGamepadMainScreen(
    navController: NavController,
    viewModel: MTDGamepadSettingsViewModel = hiltViewModel(),
    sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(),
    onClickScan: () -> Unit = {}
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state and recomposition follows each new value.
    val keyUIState by viewModel.keyUIState.collectAsStateWithLifecycle()
    val joystickUIState by viewModel.joystickUIState.collectAsStateWithLifecycle()
    val turboUIState by viewModel.turboUIState.collectAsStateWithLifecycle()
    val lightUIState by viewModel.lightUIState.collectAsStateWithLifecycle()
    val othersUIState by viewModel.otherUIState.collectAsStateWithLifecycle()
    val showMotorSettings by viewModel.showMotorSettings.collectAsStateWithLifecycle()
    // Device info comes from the shared CommonBluetoothManager object rather than the view model;
    // the image set is looked up again on every recomposition and supplies the front, back, light
    // and no-light pictures used by the tabs.
    val deviceInfo by CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()
    val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo)

    val context = LocalContext.current
    // The text is resolved during composition because stringResource cannot be called inside the
    // coroutine below; the content of each message is ignored and every emission shows this same
    // text.
    val successMsg = stringResource(id = R.string.text_apply_successful)

    // Keyed on the view model, so the collection starts once and restarts only if a different view
    // model instance is supplied.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect {
            Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
        }
    }

    // The scope is tied to this composition, so the sheet expand and collapse calls launched from
    // click handlers are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // The list order sets the order of tabs in the bar; it is rebuilt on each recomposition so
    // titles follow the current resources.
    val tabItems = listOf(
        GamepadTabItem(
            title = stringResource(id = R.string.text_tab_change_key),
            imageId = R.drawable.ic_configure_tabbar_key,
            tab = GamepadTabType.KEY
        ),
        GamepadTabItem(
            title = stringResource(id = R.string.text_tab_joystick),
            imageId = R.drawable.ic_configure_tabbar_joystick,
            tab = GamepadTabType.JOYSTICK
        ),
        GamepadTabItem(
            title = stringResource(id = R.string.text_tab_macro),
            imageId = R.drawable.ic_configure_tabbar_macro,
            tab = GamepadTabType.MACRO
        ),
        GamepadTabItem(
            title = stringResource(id = R.string.text_tab_turbo),
            imageId = R.drawable.ic_configure_tabbar_turbo,
            tab = GamepadTabType.TURBO
        ),
        GamepadTabItem(
            title = stringResource(id = R.string.text_tab_light),
            imageId = R.drawable.ic_configure_tabbar_light,
            tab = GamepadTabType.LIGHT
        ),
        GamepadTabItem(
            title = stringResource(id = R.string.text_tab_other),
            imageId = R.drawable.ic_configure_tabbar_other,
            tab = GamepadTabType.OTHERS
        )
    )
    // rememberSaveable keeps the selected tab across configuration changes, while the sheet
    // selections below use plain remember and reset to null.
    var currentTab by rememberSaveable { mutableStateOf(GamepadTabType.KEY) }

    // BottomSheet 所需的当前选中项
    var currentChangeKey by remember { mutableStateOf<Pair<GamepadKey, GamepadKey>?>(null) }
    // Stays null until a turbo key is tapped, and while null the turbo sheet renders an empty
    // body; currentColor behaves the same way for the color sheet.
    var currentTurboKey by remember { mutableStateOf<GamepadTurboKey?>(null) }
    var currentColor by remember { mutableStateOf<Color?>(null) }

    // Each sheet owns a separate state, so opening one sheet does not affect the others.
    val keySelectSheetState = rememberBottomSheetState()
    val turboSelectSheetState = rememberBottomSheetState()
    val colorPickerSheetState = rememberBottomSheetState()

    // The lambda is remembered so its identity stays stable, yet it reads currentChangeKey through
    // the delegated state when called and so sees the latest tap: tapping the pair (A, B) and then
    // choosing C calls updateKeyBindingValue(A, C). With no pair stored, nothing is updated and
    // the sheet still collapses.
    val onClickOfKeySelect: (GamepadKey) -> Unit = remember(scope, viewModel, keySelectSheetState) {
        { selectKey ->
            currentChangeKey?.first?.let { originKey -> viewModel.updateKeyBindingValue(originKey, selectKey) }
            // collapse is a suspend call, so it runs in the composition scope.
            scope.launch { keySelectSheetState.collapse() }
        }
    }

    // The sheets are composed outside the IINETheme block, so anything that block provides does
    // not reach them.
    MTDKeySelectSheet(keySelectSheetState, keyUIState, currentChangeKey, scope, onClickOfKeySelect)

    MTDTurboSheet(turboSelectSheetState, currentTurboKey, scope, viewModel)

    MTDColorSheet(colorPickerSheetState, currentColor, scope, viewModel)

    IINETheme {
        Column {
            AppBar(
                title = stringResource(id = R.string.title_custom_controller),
                onBack = { navController.navigateUp() }
            )
            GamepadTabBar(currentTab = currentTab, items = tabItems, onTabSelected = { currentTab = it.tab })

            Box {
                // The else branch covers any other GamepadTabType value and renders nothing.
                when (currentTab) {
                    // The macro tab is the only one shown with the back image of the device, and
                    // it forwards the shared scan view model and scan callback.
                    GamepadTabType.MACRO -> MTDMacroScreen(
                        imageId = deviceImage.back,
                        keyState = keyUIState,
                        sharedScanViewModel = sharedScanViewModel,
                        onClickScan = onClickScan
                    )

                    // The tapped pair is stored before the sheet expands, so the sheet opens
                    // showing that key as its current selection.
                    GamepadTabType.KEY -> KeyChangeScreen(
                        uiState = keyUIState,
                        onClickGamepadKey = { changeKey ->
                            currentChangeKey = changeKey
                            scope.launch { keySelectSheetState.expand() }
                        },
                        imageId = deviceImage.front,
                        onClickApply = { viewModel.applyKeySettings() },
                        onClickReset = { viewModel.resetKeySettings() }
                    )

                    // Several joystick callbacks are built by helper functions that take the view
                    // model, while the others call it inline.
                    GamepadTabType.JOYSTICK -> JoystickScreen(
                        uiState = joystickUIState,
                        imageId = deviceImage.front,
                        onChangeJoystickSide = UpdateJoystickSideSelect(viewModel),
                        onClickApply = { viewModel.applyJoystickSettings() },
                        onClickReset = ResetJoystickSettings(viewModel),
                        onXAxisChanged = UpdateJoystickXAxis(viewModel),
                        onYAxisChanged = UpdateJoystickYAxis(viewModel),
                        onDeadZoneChanged = UpdateJoystickDeadZone(viewModel),
                        onCurveChanged = { viewModel.updateJoystickCurveValue(it) }
                    )

                    GamepadTabType.TURBO -> TurboScreen(
                        uiState = turboUIState,
                        imageId = deviceImage.front,
                        onClickGamepadKey = { turboKey ->
                            currentTurboKey = turboKey
                            scope.launch { turboSelectSheetState.expand() }
                        },
                        mtdLevels = true,
                        onChangeTurboSpeed = { viewModel.updateTurboSpeedValue(it) },
                        onClickApply = { viewModel.applyTurboSettings() },
                        onClickReset = { viewModel.resetTurboSettings() }
                    )

                    // The light tab passes both the unlit and lit device images; tapping a color
                    // button stores that color and opens the picker sheet seeded with it.
                    GamepadTabType.LIGHT -> LightScreen(
                        uiState = lightUIState,
                        imageId = deviceImage.noLight,
                        lightImageId = deviceImage.light,
                        onClickApply = { viewModel.applyLightSettings() },
                        onModeChange = { viewModel.updateLightMode(it) },
                        onClickReset = { viewModel.resetLightSettings() },
                        onBrightnessChange = UpdateLightBrightness(viewModel),
                        onBreathSwitchChange = { viewModel.updateLightBreathSwitchValue(it) },
                        onBreathSpeedChange = { viewModel.updateLightBreathSpeedValue(it) },
                        onClickColorButton = { color ->
                            currentColor = color
                            scope.launch { colorPickerSheetState.expand() }
                        }
                    )

                    // Resetting the gamepad restores defaults and then leaves the screen at once
                    // by navigating up.
                    GamepadTabType.OTHERS -> OthersScreen(
                        mtdMotorLevels = true,
                        uiState = othersUIState,
                        imageId = deviceImage.front,
                        showMotorSettings = showMotorSettings,
                        onClickApply = { viewModel.applyMotorSettings() },
                        onClickReset = ResetMotorSettings(viewModel),
                        onClickResetAxis = StartGyroscopeCalibration(viewModel),
                        onClickResetGamepad = {
                            viewModel.restoreDefaults()
                            navController.navigateUp()
                        },
                        onMotorIntensityChanged = UpdateMotorIntensity(viewModel),
                        onShutdownTimeChanged = UpdateAutoShutdownTime(viewModel)
                    )

                    else -> {}
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 按键选择 BottomSheet
// ---------------------------------------------------------------------------

@Composable
private fun MTDKeySelectSheet(
    sheetState: BottomSheetState,
    keyUIState: KeySettingState,
    currentChangeKey: Pair<GamepadKey, GamepadKey>?,
    scope: CoroutineScope,
    onClickOfKeySelect: (GamepadKey) -> Unit
) {
    // A dark background, with the navigation bar set to the same color and lightNavigationBar
    // false, so the sheet and bar read as one dark surface.
    val mtdSheetBg = Color(41, 37, 38)
    // skipPeeked makes expand go straight to the full sheet, and the empty dragHandle lambda shows
    // no handle.
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = mtdSheetBg,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = false,
            navigationBarColor = mtdSheetBg
        ),
        dragHandle = {},
    ) {
        // unzip().first keeps the first element of each pair as the selectable keys, so [(A, X),
        // (B, Y)] offers A and B. Closing collapses the sheet without calling onClickOfKeySelect.
        KeySelectContent(
            keyList = keyUIState.keyChangeList.unzip().first,
            currentKeyPair = currentChangeKey,
            onClickKey = onClickOfKeySelect,
            onClickClose = { scope.launch { sheetState.collapse() } }
        )
    }
}

// ---------------------------------------------------------------------------
// 连发配置 BottomSheet
// ---------------------------------------------------------------------------

@Composable
private fun MTDTurboSheet(
    sheetState: BottomSheetState,
    currentTurboKey: GamepadTurboKey?,
    scope: CoroutineScope,
    viewModel: MTDGamepadSettingsViewModel
) {
    // The turbo and color sheets share this white styling, with a light navigation bar to match.
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {},
    ) {
        // While no turbo key has been tapped, the sheet body is empty.
        currentTurboKey?.let {
            // Confirming copies the key as it was when tapped, replacing only its state, then
            // collapses; cancel collapses without touching the view model.
            KeyTurboSelectContent(
                turboKey = it,
                onClickConfirm = { newState ->
                    viewModel.updateTurboKey(it.copy(state = newState))
                    scope.launch { sheetState.collapse() }
                },
                onClickCancel = { scope.launch { sheetState.collapse() } }
            )
        }
    }
}

// ---------------------------------------------------------------------------
// 颜色选择 BottomSheet
// ---------------------------------------------------------------------------

@Composable
private fun MTDColorSheet(
    sheetState: BottomSheetState,
    currentColor: Color?,
    scope: CoroutineScope,
    viewModel: MTDGamepadSettingsViewModel
) {
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {},
    ) {
        // With no color selected, the sheet has an empty body. Picking a color calls the same
        // updateLightColorValue as the light tab.
        currentColor?.let {
            // The picked color goes to the view model only; currentColor in the main screen is not
            // changed, so the next opening starts from whatever color the light tab passes.
            ColorPickerContent(
                currentColor = it,
                onClickConfirm = { newColor ->
                    viewModel.updateLightColorValue(newColor)
                    scope.launch { sheetState.collapse() }
                },
                onClickClose = { scope.launch { sheetState.collapse() } },
            )
        }
    }
}
