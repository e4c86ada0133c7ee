package top.cydatec.android.client.ui.screen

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.CoroutineScope
import top.cydatec.android.client.R
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.GamepadTabBar
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.navigation.Screens
import top.cydatec.android.client.ui.theme.ThemeColor
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.JoystickSettingState
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.KeyTurboSettingState
import top.cydatec.android.client.ui.viewmodel.KeyboardSettingState
import top.cydatec.android.client.ui.viewmodel.MacroSettingState
import top.cydatec.android.client.ui.viewmodel.MediaKeySettingState
import top.cydatec.android.client.ui.viewmodel.MouseSettingState
import top.cydatec.android.client.ui.viewmodel.OtherSettingState
import top.cydatec.android.client.ui.viewmodel.TouchSettingState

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
    profileName: String?,
    scope: CoroutineScope,
    keySheetState: BottomSheetState,
    keyboardSheetState: BottomSheetState,
    selectedImageIndex: Int,
    mouseSheetState: BottomSheetState,
    mediaKeySheetState: BottomSheetState,
    touchSettingsState: State<TouchSettingState>,
    macroRecordSheetState: BottomSheetState,
    macroEditSheetState: BottomSheetState,
    macroArg: String?,
    turboSheetState: BottomSheetState,
    keySettingsState: State<KeySettingState>,
    deviceIdState: State<String?>,
    keyConfigState: MutableState<Pair<*, *>?>,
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
        // The custom title is used only while editing a profile (editProfileId non-null) and only
        // when one is set; otherwise, including on a new profile, the default string resource is
        // shown. The state is read twice, and both reads happen in the same composition, so the
        // null check above covers the `!!`.
        val displayTitle = if (editProfileId != null && JoyMiV2GamepadMainScreen_lambda_13(customTitleState) != null) {
            JoyMiV2GamepadMainScreen_lambda_13(customTitleState)!!
        } else {
            stringResource(R.string.title_custom_controller)
        }

        // The back icon only navigates up; it does not call any save helper first.
        AppBar(
            title = displayTitle,
            onAction = {
                if (editProfileId != null) {
                    // The Save button appears only when a profile is being edited; with no
                    // editProfileId the action slot stays empty.
                    Button(
                        onClick = {
                            JoyMiV2GamepadMainScreen_lambda_40_0_0_0_0(viewModel, context, profileName)
                        },
                        modifier = Modifier
                            .padding(end = 16.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThemeColor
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
            onIconPress = { navController.navigateUp() }
        )
        // A tab click only writes selectedTabState. The page below switches on the selectedTab
        // parameter, so it changes only after the caller recomposes with the new value.
        GamepadTabBar(
            activeTab = selectedTab,
            tabs = tabItems,
            onTabClick = { tab ->
                JoyMiV2GamepadMainScreen_lambda_16(selectedTabState, tab.tab)
            }
        )
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // selectedTab may be null, and tab types not handled here fall to the empty else
            // branch; in both cases no settings page is drawn under the tab bar.
            when (selectedTab) {
                GamepadTabType.BUTTON -> {
                    // Tapping a key passes the tapped config, the state that holds it, the key
                    // sheet and the scope to one helper. The button page is the only one here that
                    // gets neither selectedImageIndex nor a back image.
                    KeyChangeScreen(
                        currentSettings = JoyMiV2GamepadMainScreen_lambda_3(keySettingsState),
                        onConfigChange = { config ->
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_0_0(scope, keyConfigState, keySheetState, config)
                        },
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_1_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetKeySettings() }
                    )
                }
                GamepadTabType.KEYBOARD -> {
                    // Keyboard, mouse and function-key pages share the same selectedImageIndex and
                    // differ only in their config state and bottom sheet.
                    JoyMIKeyboardSettingScreen(
                        currentSettings = JoyMiV2GamepadMainScreen_lambda_4(keyboardSettingsState),
                        onConfigChange = { config ->
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_3_0(scope, keyboardConfigState, keyboardSheetState, config)
                        },
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        selectedImageIndex = selectedImageIndex,
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_4_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetKeyboardSettings() }
                    )
                }
                GamepadTabType.MOUSE -> {
                    JoyMIMouseSettingScreen(
                        currentSettings = JoyMiV2GamepadMainScreen_lambda_5(mouseSettingsState),
                        onConfigChange = { config ->
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_6_0(scope, mouseConfigState, mouseSheetState, config)
                        },
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        selectedImageIndex = selectedImageIndex,
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_7_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetMouseSettings() }
                    )
                }
                GamepadTabType.FUNCTION_KEY -> {
                    JoyMiFunctionKeySettingScreen(
                        currentSettings = JoyMiV2GamepadMainScreen_lambda_6(mediaKeySettingsState),
                        onConfigChange = { config ->
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_9_0(scope, mediaKeyConfigState, mediaKeySheetState, config)
                        },
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        selectedImageIndex = selectedImageIndex,
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_10_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetMediaKeySettings() })
                }
                // The touch page ignores onConfigChange. Its save takes a callback and the
                // navController instead of context and profileName, unlike the other tabs' save
                // handlers.
                GamepadTabType.TOUCH -> {
                    JoyMiTouchSettingScreen(
                        currentSettings = JoyMiV2GamepadMainScreen_lambda_7(touchSettingsState),
                        onConfigChange = { },
                        onSaveSettings = { callback ->
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_13_0(viewModel, navController, touchSettingsState, callback)
                        },
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        onResetSettings = { viewModel.resetTouchSettings() },
                        onNavigateToHelp = { navController.navigate(Screens.TouchHelp.route) }
                    )
                }
                // Each joystick control (side, X and Y axis, dead zone, curve) writes straight
                // into the view model as it changes. onSaveSettings is wired to a separate helper.
                GamepadTabType.JOYSTICK -> {
                    JoystickScreen(
                        settings = JoyMiV2GamepadMainScreen_lambda_8(joystickSettingsState),
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        onSideSelectChange = { newSide ->
                            viewModel.updateJoystickSideSelectValue(newSide)
                        },
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_17_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetJoystickSettings() },
                        onAxisXChange = { newAxisX ->
                            viewModel.updateJoystickXAxisValue(newAxisX)
                        },
                        onAxisYChange = { newAxisY ->
                            viewModel.updateJoystickYAxisValue(newAxisY)
                        },
                        onAxisDeadChange = { newDead ->
                            viewModel.updateJoystickDeadZoneValue(newDead)
                        },
                        onAxisCurveChange = { newCurve ->
                            viewModel.updateJoystickCurveValue(newCurve)
                        }
                    )
                }
                // The macro page is the only one that shows the back image of the device; all the
                // others use the front image.
                GamepadTabType.MACRO -> {
                    // onSpeedChange feeds updateMacroSelectIndex. onRecordConfig and onSpeedConfig
                    // both open macroRecordSheetState, and onEditSpeedBt opens
                    // macroEditSheetState. Delete goes through context and macroArg rather than
                    // the view model.
                    MacroScreen(
                        settings = JoyMiV2GamepadMainScreen_lambda_11(macroSettingsState),
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).back,
                        onSpeedChange = { newSpeed ->
                            viewModel.updateMacroSelectIndex(newSpeed)
                        },
                        onRecordConfig = {
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_24_0(viewModel, scope, macroRecordSheetState)
                        },
                        onLoopConfig = { isLoop, count ->
                            viewModel.updateMacroLoopState(isLoop, count)
                        },
                        onSpeedConfig = {
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_26_0(viewModel, scope, macroRecordSheetState)
                        },
                        onEditSpeedBt = {
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_27_0(viewModel, scope, macroEditSheetState)
                        },
                        onDumpBt = {
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_28_0(viewModel, context, profileName)
                        },
                        onResetSettings = { viewModel.resetMacroSettings() },
                        onDeleteConfig = {
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_30_0(context, macroArg)
                        }
                    )

                }
                // Turbo key taps open turboSheetState with the tapped GamepadTurboKey, and the
                // press delay is written to the view model as the turbo speed value.
                GamepadTabType.TURBO -> {
                    TurboScreen(
                        settings = JoyMiV2GamepadMainScreen_lambda_9(turboSettingsState),
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        onKeyConfig = { config ->
                            JoyMiV2GamepadMainScreen_lambda_40_0_3_31_0(scope, turboConfigState, turboSheetState, config)
                        },
                        onTurboPressDelayChange = { delay ->
                            viewModel.updateTurboSpeedValue(delay)
                        },
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_33_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetTurboSettings() }
                    )
                }
                // hideDumpOption is fixed to false here, so this screen always offers the dump
                // option. onDevSwitchChange is routed to updateMotorIntensityValue and
                // onSoftwareKeepAliveChange to updateAutoShutdownTimeValue.
                GamepadTabType.OTHER -> {
                    // The full reset is requested from the view model before navigating up, so the
                    // reset call is always made before this screen is left.
                    OthersScreen(
                        settings = JoyMiV2GamepadMainScreen_lambda_10(otherSettingsState),
                        deviceImage = DeviceResourceManager.getDeviceImage(JoyMiV2GamepadMainScreen_lambda_12(deviceIdState)).front,
                        hideDumpOption = false,
                        onSaveSettings = { JoyMiV2GamepadMainScreen_lambda_40_0_3_35_0(viewModel, context, profileName) },
                        onResetSettings = { viewModel.resetMotorSettings() },
                        onResetGamepad = { viewModel.resetGamepadAxis() },
                        onReset = {
                            viewModel.resetGamepadSettingsToDefault()
                            navController.navigateUp()
                        },
                        onDevSwitchChange = { newDevType ->
                            viewModel.updateMotorIntensityValue(newDevType)
                        },
                        onSoftwareKeepAliveChange = { newTime ->
                            viewModel.updateAutoShutdownTimeValue(newTime)
                        }
                    )
                }
                else -> {}
            }
        }
    }
}
