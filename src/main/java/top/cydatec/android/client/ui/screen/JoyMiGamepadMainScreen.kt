/*
 * Hosts the JoyMi gamepad configuration screen: an app bar, a tab bar built by
 * getJoyMiGamepadFeatures, and one tab screen picked by the saved selected tab type. Each tab's
 * state is collected from JoyMiGamepadSettingsViewModel, and the device info collected from
 * CommonBluetoothManager picks the front device image that every tab draws. On the key, keyboard,
 * mouse and function tabs, a tap stores the tapped item in a remembered holder and expands that
 * tab's bottom sheet. The sheet reads the holder, writes the choice back through the view model
 * and collapses. A non-null profileId switches the apply labels and toasts to save wording, shows
 * the profile name as title, and adds an apply-all button to the app bar.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.rememberBottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.HidKeyboardKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.GamepadTabBar
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.components.bottomsheets.KeySelectContent
import top.cydatec.android.client.ui.components.bottomsheets.KeyboardSelectBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MediaKeySelectBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MouseSelectBottomSheet
import top.cydatec.android.client.ui.navigation.Screens
import top.cydatec.android.client.ui.navigation.TouchConfigState
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.JoyMiGamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel

private val emptyContent1: @Composable (() -> Unit) = {}

private val emptyContent2: @Composable (() -> Unit) = {}

private val emptyContent3: @Composable (() -> Unit) = {}

private val emptyContent4: @Composable (() -> Unit) = {}

private val applyToDeviceButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.text_apply_to_device),
        color = Color.White,
        fontSize = 13.sp
    )
}

/**
 * Only whether profileId is null matters in this function; it picks the title, the labels and
 * toasts, and whether the app bar action is shown.
 */
@Composable
fun JoyMiGamepadMainScreen(
    navController: NavController,
    viewModel: JoyMiGamepadSettingsViewModel = hiltViewModel(),
    sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(),
    profileId: String? = null,
    onClickScan: (() -> Unit) = {}
){
    val scanText = remember { mutableStateOf("") }
    val scanResultString by sharedScanViewModel.scanResult.observeAsState()

    if (scanResultString != null) {
        scanText.value = scanResultString!!
    }

    // One scope tied to this composition launches every sheet expand and collapse; the sheet
    // helpers get the same scope.
    val scope = rememberCoroutineScope()
    // Each flow is collected with the lifecycle, so collection stops while the screen is not at
    // least started. Each tab branch reads only its own state's value.
    val keyUIState = viewModel.keyUIState.collectAsStateWithLifecycle()
    val keyboardUIState = viewModel.keyboardUIState.collectAsStateWithLifecycle()
    val mouseUIState = viewModel.mouseUIState.collectAsStateWithLifecycle()
    val functionUIState = viewModel.mediaKeyUIState.collectAsStateWithLifecycle()
    val touchUIState = viewModel.touchUIState.collectAsStateWithLifecycle()
    val othersUIState = viewModel.otherUIState.collectAsStateWithLifecycle()
    // Its value goes through DeviceResourceManager.getDeviceImage in every tab branch, so a change
    // of device info changes the image on whichever tab is open.
    val deviceInfoState = CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()
    val profileNameState = viewModel.profileName.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // Rebuilt on each composition from string resources; the list order is the tab bar order.
    val gamepadFeatures = getJoyMiGamepadFeatures(context)

    // rememberSaveable keeps the chosen tab across recreation. firstOrNull would give null only
    // for an empty list; getJoyMiGamepadFeatures always returns six entries, so the first tab
    // shown is KEY.
    val selectedTabType = rememberSaveable { mutableStateOf(gamepadFeatures.firstOrNull()?.tab) }
    // Holders for the last tapped item of each tab. They stay set after their sheet closes, the
    // next tap overwrites them, and plain remember means they start as null again after
    // recreation, even though the selected tab is restored.
    val currentClickKeyPair = remember { mutableStateOf<Pair<GamepadKey, GamepadKey>?>(null) }
    val currentClickKeyboardConfig = remember { mutableStateOf<JoyMiKeyboardConfig?>(null) }
    val currentClickMouseConfig = remember { mutableStateOf<JoyMiMouseConfig?>(null) }
    val currentClickMediaKeyConfig = remember { mutableStateOf<JoyMiMediaKeyConfig?>(null) }
    // All four sheets are composed whatever tab is open; a tab's tap handler expands only its own
    // sheet state.
    val keySheetState = rememberBottomSheetState()
    val keyboardSheetState = rememberBottomSheetState()
    val mouseSheetState = rememberBottomSheetState()
    val mediaKeySheetState = rememberBottomSheetState()

    // 按键选择 BottomSheet
    JoyMiKeySelectBottomSheet(
        sheetState = keySheetState,
        keyUIState = keyUIState.value,
        scope = scope,
        currentClickKeyPair = currentClickKeyPair.value,
        onClickKey = { selectKey ->
            val previousKey = currentClickKeyPair.value?.first
            if (previousKey != null) {
                // The first key of the tapped pair is the key being remapped, and selectKey
                // becomes its new binding. With no tapped pair nothing is updated, but the sheet
                // still collapses.
                viewModel.updateKeyBindingValue(previousKey, selectKey)
            }
            scope.launch {
                keySheetState.collapse()
            }
        }
    )

    // 键盘配置选择 BottomSheet
    JoyMiKeyboardSelectBottomSheet(
        sheetState = keyboardSheetState,
        currentClickKeyboardConfig = currentClickKeyboardConfig.value,
        scope = scope,
        viewModel = viewModel
    )

    // 鼠标配置选择 BottomSheet
    JoyMiMouseSelectBottomSheet(
        sheetState = mouseSheetState,
        currentClickMouseConfig = currentClickMouseConfig.value,
        scope = scope,
        viewModel = viewModel
    )

    // 功能键选择 BottomSheet
    JoyMiMediaKeySelectBottomSheet(
        sheetState = mediaKeySheetState,
        currentClickMediaKeyConfig = currentClickMediaKeyConfig.value,
        scope = scope,
        viewModel = viewModel
    )

    // Resolved here because stringResource can only be called during composition, while the toast
    // is shown later from a click callback.
    val applySuccessText = stringResource(R.string.text_apply_successful)

    // With a profile (profileId non-null) the tab buttons read save and their toast reads save
    // successful; otherwise both use apply wording.
    val applyButtonTextRes = if (profileId != null) {
        R.string.action_custom_save
    } else {
        R.string.action_custom_apply
    }

    val applyMessageRes = if (profileId != null) {
        R.string.text_save_successful
    } else {
        R.string.text_apply_successful
    }

    IINETheme {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows the generic title while profileName is still null, even when a profile is
            // being edited.
            val titleText = if (profileId != null && profileNameState.value != null) {
                profileNameState.value!!
            } else {
                stringResource(R.string.title_custom_controller)
            }

            AppBar(
                title = titleText,
                actions = {
                    if (profileId != null) {
                        // Shown only when profileId is non-null, so its label always resolves to
                        // the save text. It calls applyAllToDevice, and the lambda passed to it
                        // shows a toast with applySuccessText instead of applyMessageRes.
                        Button(
                            modifier = Modifier.padding(end = 16.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = themeColor),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                            onClick = {
                                viewModel.applyAllToDevice {
                                    Toast.makeText(
                                        context,
                                        applySuccessText,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            },
                            content = {
                                Text(
                                    modifier = Modifier,
                                    text = stringResource(id = applyButtonTextRes),
                                )
                            }
                        )
                    }
                },
                onBack = {
                    navController.navigateUp()
                }

            )
            // Choosing a tab only stores its type; the when below reacts to the new value and
            // swaps the content.
            GamepadTabBar(
                currentTab = selectedTabType.value,
                items = gamepadFeatures,
                onTabSelected = { gamepadTabItem ->
                    selectedTabType.value = gamepadTabItem.tab
                })

            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                // Each branch reads its own state and the device front image, then wires the tab's
                // tap, apply and reset callbacks to the matching view model methods.
                when (selectedTabType.value) {
                    GamepadTabType.KEY -> {
                        val keyUIState = keyUIState.value
                        val resId = DeviceResourceManager.getDeviceImage(deviceInfoState.value).front
                        // Its apply handler calls applyKeySettings and shows the toast straight
                        // after the call returns. Reset only reaches the view model after the tab
                        // screen's own confirmation.
                        JoyMiKeyChangeScreen(
                            uiState = keyUIState,
                            onClickGamepadKey = { keyBindingValue ->
                                currentClickKeyPair.value = keyBindingValue
                                scope.launch {
                                    // The pair is stored before the launch, so the sheet already
                                    // has the tapped pair when it expands.
                                    keySheetState.expand()
                                }
                            },
                            imageId = resId,
                            applyButtonText = applyButtonTextRes,
                            onClickApply = {
                                viewModel.applyKeySettings()
                                Toast.makeText(
                                    context,
                                    applyMessageRes,
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onClickReset = {
                                viewModel.resetKeySettings()
                            }
                        )
                    }

                    GamepadTabType.KEYBOARD -> {
                        val keyboardUIState = keyboardUIState.value
                        val resId = DeviceResourceManager.getDeviceImage(deviceInfoState.value).front
                        // The tapped JoyMiKeyboardConfig is stored before the keyboard sheet
                        // expands; the sheet draws nothing while this holder is null.
                        JoyMIKeyboardSettingScreen(
                            uiState = keyboardUIState,
                            onClickGamepadKey = { keyboardConfig ->
                                currentClickKeyboardConfig.value = keyboardConfig
                                scope.launch {
                                    keyboardSheetState.expand()
                                }
                            },
                            imageId = resId,
                            applyButtonText = applyButtonTextRes,
                            onClickApply = {
                                viewModel.applyKeyboardSettings()
                                Toast.makeText(
                                    context,
                                    applyMessageRes,
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onClickReset = {
                                viewModel.resetKeyboardSettings()
                            }
                        )
                    }

                    GamepadTabType.MOUSE -> {
                        val mouseUIState = mouseUIState.value
                        val resId = DeviceResourceManager.getDeviceImage(deviceInfoState.value).front
                        // Same flow as the keyboard tab, with the mouse config holder and mouse
                        // sheet.
                        JoyMIMouseSettingScreen(
                            uiState = mouseUIState,
                            onClickGamepadKey = { mouseConfig ->
                                currentClickMouseConfig.value = mouseConfig
                                scope.launch {
                                    mouseSheetState.expand()
                                }
                            },
                            imageId = resId,
                            applyButtonText = applyButtonTextRes,
                            onClickApply = {
                                viewModel.applyMouseSettings()
                                Toast.makeText(
                                    context,
                                    applyMessageRes,
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onClickReset = {
                                viewModel.resetMouseSettings()
                            }
                        )
                    }

                    GamepadTabType.FUNCTION -> {
                        val mediaKeyUIState = functionUIState.value
                        val resId = DeviceResourceManager.getDeviceImage(deviceInfoState.value).front
                        // The tapped JoyMiMediaKeyConfig is stored before expanding; the function
                        // sheet later writes the choice back to that config's key.
                        JoyMiFunctionKeySettingScreen(
                            uiState = mediaKeyUIState,
                            onClickGamepadKey = { mediaKeyConfig ->
                                currentClickMediaKeyConfig.value = mediaKeyConfig
                                scope.launch {
                                    mediaKeySheetState.expand()
                                }
                            },
                            imageId = resId,
                            applyButtonText = applyButtonTextRes,
                            onClickApply = {
                                viewModel.applyMediaKeySettings()
                                Toast.makeText(
                                    context,
                                    applyMessageRes,
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onClickReset = {
                                viewModel.resetMediaKeySettings()
                            }
                        )
                    }

                    // Touch has no selection sheet: diagram taps are ignored, and editing happens
                    // on the TouchConfigure route. The apply callback, the local-mode flag and the
                    // current key list are stored in TouchConfigState before navigating, so they
                    // are set before that route opens.
                    GamepadTabType.TOUCH -> {
                        val touchState = touchUIState.value
                        val resId = DeviceResourceManager.getDeviceImage(deviceInfoState.value).front
                        val navigationGraph = navController
                        JoyMiTouchSettingScreen(
                            uiState = touchState,
                            onClickGamepadKey = { _: JoyMiTouchConfig ->
                            },
                            onOpenTouchConfigure = { onApplySuccess ->
                                TouchConfigState.setApplyCallback(
                                    { touchConfigs ->
                                        viewModel.updateTouchConfigList(touchConfigs)
                                        // When the configure screen applies, the view model's
                                        // touch list is updated first, and then the touch tab's
                                        // own onApplySuccess receives the same configs.
                                        onApplySuccess(touchConfigs)
                                    },
                                    viewModel.isLocalMode,
                                    touchUIState.value.keyChangeList
                                )
                                navigationGraph.navigate(Screens.TouchConfigure.route)
                            },
                            imageId = resId,
                            onClickReset = {
                                viewModel.resetTouchSettings()
                            },
                            onClickHelp = {
                                navigationGraph.navigate(Screens.TouchHelp.route)
                            }
                        )
                    }

                    GamepadTabType.OTHERS -> {
                        val othersUIState = othersUIState.value
                        val resId = DeviceResourceManager.getDeviceImage(deviceInfoState.value).front
                        // Reset gamepad restores the defaults and then leaves the screen. A
                        // shutdown time change calls updateOtherSettings right away, passing the
                        // current discon value unchanged together with the new time.
                        JoyMiOthersScreen(
                            uiState = othersUIState,
                            imageId = resId,
                            applyButtonText = applyButtonTextRes,
                            onClickApply = {
                                viewModel.applyOtherSettings()
                                Toast.makeText(
                                    context,
                                    applyMessageRes,
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onClickReset = {
                                viewModel.resetOtherSettings()
                            },
                            onClickResetGamepad = {
                                viewModel.resetGamepadSettingsToDefault()
                                navController.navigateUp()
                            },
                            onShutdownTimeChanged = { time ->
                                viewModel.updateOtherSettings(othersUIState.otherSettings.discon, time)
                            }
                        )
                    }

                    // Reached when the feature list is empty or for a tab type the JoyMi list never
                    // offers; it shows no tab content.
                    else -> {}
                }
            }
        }
    }
}

/**
 * Dark sheet, with the same color on the navigation bar, no drag handle, and skipPeeked set so the
 * sheet does not stop in a partly open state.
 */
@Composable
private fun JoyMiKeySelectBottomSheet(
    sheetState: BottomSheetState,
    keyUIState: KeySettingState,
    currentClickKeyPair: Pair<GamepadKey, GamepadKey>?,
    scope: CoroutineScope,
    onClickKey: (GamepadKey) -> Unit = {}
) {
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color(41, 37, 38),
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = false,
            navigationBarColor = Color(41, 37, 38)
        ),
        dragHandle = {}
    ) {
        // Offers the first key of every pair in the current state; when there are none, it offers
        // every key JoyMiSDKAdapter supports. Example: three pairs list three keys, and zero pairs
        // list the full supported set.
        val keys = keyUIState.keyChangeList.map { it.first }.ifEmpty {
            JoyMiSDKAdapter.getAllSupportedKeys()
        }
        KeySelectContent(
            currentKeyPair = currentClickKeyPair,
            keyList = keys,
            onClickKey = onClickKey,
            onClickClose = {
                scope.launch { sheetState.collapse() }
            }
        )
    }
}

/**
 * White sheet with light navigation bar styling; the key list offered is every HidKeyboardKey
 * entry.
 */
@Composable
private fun JoyMiKeyboardSelectBottomSheet(
    sheetState: BottomSheetState,
    currentClickKeyboardConfig: JoyMiKeyboardConfig?,
    scope: CoroutineScope,
    viewModel: JoyMiGamepadSettingsViewModel
) {
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        // Until a keyboard key has been tapped the holder is null and the sheet has no content. On
        // confirm, the new config's key, fn and kb are passed separately to updateKeyboardConfig
        // and the sheet collapses.
        currentClickKeyboardConfig?.let { config ->
            KeyboardSelectBottomSheet(
                currentConfig = config,
                keyList = HidKeyboardKey.entries,
                onConfirmConfig = { newConfig ->
                    viewModel.updateKeyboardConfig(newConfig.key, newConfig.fn, newConfig.kb)
                    scope.launch { sheetState.collapse() }
                },
                onClickClose = {
                    scope.launch { sheetState.collapse() }
                }
            )
        }
    }
}

@Composable
private fun JoyMiMouseSelectBottomSheet(
    sheetState: BottomSheetState,
    currentClickMouseConfig: JoyMiMouseConfig?,
    scope: CoroutineScope,
    viewModel: JoyMiGamepadSettingsViewModel
) {
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        // Null until a mouse item is tapped, and the sheet is empty until then.
        currentClickMouseConfig?.let { config ->
            val selectMouseConfig = viewModel.mouseUIState.value.selectMouseConfig
            // The choices are read from the view model flow's current value while composing, not
            // from the collected state. Confirm passes the whole new config to updateMouseConfig
            // under its own key.
            MouseSelectBottomSheet(
                currentConfig = config,
                mouseConfigList = selectMouseConfig,
                onConfirmConfig = { newConfig ->
                    viewModel.updateMouseConfig(newConfig.key, newConfig)
                    scope.launch { sheetState.collapse() }
                },
                onClickClose = {
                    scope.launch { sheetState.collapse() }
                }
            )
        }
    }
}

@Composable
private fun JoyMiMediaKeySelectBottomSheet(
    sheetState: BottomSheetState,
    currentClickMediaKeyConfig: JoyMiMediaKeyConfig?,
    scope: CoroutineScope,
    viewModel: JoyMiGamepadSettingsViewModel
) {
    BottomSheet(
        state = sheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White
        ),
        dragHandle = {}
    ) {
        // The update uses the key of the config that opened the sheet together with the chosen
        // newKey, so the choice always lands on the tapped key.
        currentClickMediaKeyConfig?.let { config ->
            MediaKeySelectBottomSheet(
                currentConfig = config,
                onConfirmConfig = { newKey ->
                    viewModel.updateMediaKeyConfig(config.key, newKey)
                    scope.launch { sheetState.collapse() }
                },
                onClickClose = {
                    scope.launch { sheetState.collapse() }
                }
            )
        }
    }
}

/**
 * 获取 JoyMi 游戏手柄配置页的标签列表
 */
fun getJoyMiGamepadFeatures(context: Context): List<GamepadTabItem> {
    // Labels are read from resources on each call, so they follow the current configuration. The
    // add order is the tab bar order, and the first entry, KEY, is the initial tab.
    return mutableListOf<GamepadTabItem>().apply {
        add(GamepadTabItem(context.resources.getString(R.string.text_tab_gamepad), R.drawable.ic_configure_tabbar_key, GamepadTabType.KEY))
        add(GamepadTabItem(context.resources.getString(R.string.text_tab_keyboard), R.drawable.ic_configure_tabbar_keyboard, GamepadTabType.KEYBOARD))
        add(GamepadTabItem(context.resources.getString(R.string.text_tab_mouse), R.drawable.ic_configure_tabbar_mouse, GamepadTabType.MOUSE))
        add(GamepadTabItem(context.resources.getString(R.string.text_tab_media_key), R.drawable.ic_configure_tabbar_media, GamepadTabType.FUNCTION))
        add(GamepadTabItem(context.resources.getString(R.string.text_tab_touch), R.drawable.ic_configure_tabbar_key, GamepadTabType.TOUCH))
        add(GamepadTabItem(context.resources.getString(R.string.text_tab_other), R.drawable.ic_configure_tabbar_other, GamepadTabType.OTHERS))
    }
}
