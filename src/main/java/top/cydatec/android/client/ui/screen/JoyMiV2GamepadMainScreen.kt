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
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel

@Composable
fun JoyMiV2GamepadMainScreen(
    controller: NavController,
    model: JoyMiV2GamepadSettingsViewModel = hiltViewModel(),
    sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(),
    profileId: String? = null,
    onClickScan: () -> Unit = {},
) {
    val value = remember { mutableStateOf("") }
    // 扫码结果 ViewModel，用于接收并分发扫码结果
    val scanResult = sharedScanViewModel.scanResult.observeAsState().value
    // 将扫码结果同步到本地状态
    if (scanResult != null) {
        // This runs on every composition while a scan result is present, so it keeps overwriting
        // value with that result.
        value.value = scanResult
    }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyUIState = model.keyUIState.collectAsStateWithLifecycle()
    val keyboardUIState = model.keyboardUIState.collectAsStateWithLifecycle()
    val mouseUIState = model.mouseUIState.collectAsStateWithLifecycle()
    val mediaKeyUIState = model.mediaKeyUIState.collectAsStateWithLifecycle()
    val touchUIState = model.touchUIState.collectAsStateWithLifecycle()
    val joystickUIState = model.joystickUIState.collectAsStateWithLifecycle()
    val turboUIState = model.turboUIState.collectAsStateWithLifecycle()
    val otherUIState = model.otherUIState.collectAsStateWithLifecycle()
    val bluetoothUIState = model.macroUIState.collectAsStateWithLifecycle()
    val deviceInfoState = CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()
    val tabNameState = model.profileName.collectAsStateWithLifecycle()
    val features = getJoyMiV2GamepadFeatures(context)
    val firstTabType = features.firstOrNull()?.tab
    // The selected tab is saveable, so it survives recreation; its type therefore has to be
    // storable in a saved-state bundle.
    val pagerState = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf(firstTabType)
    }
    // If the saved tab is no longer in features, this falls back to the first tab, and to null
    // when features is empty.
    val visiblePagerType = pagerState.value.takeIf { type -> features.any { it.tab == type } } ?: firstTabType
    // Writes the fallback tab back into the saved state, so a stale restored tab does not stay in
    // pagerState after the features change.
    LaunchedEffect(features, pagerState.value) {
        if (pagerState.value != visiblePagerType) pagerState.value = visiblePagerType
    }
    // Holds the key pair being rebound; its first key is the one given the newly chosen value.
    val keySettingCurrentKey = remember { mutableStateOf<Pair<GamepadKey, GamepadKey>?>(null) }
    val keyboardSettingsCurrentKey = remember { mutableStateOf<JoyMiKeyboardConfig?>(null) }
    val mouseSettingsCurrentKey = remember { mutableStateOf<JoyMiMouseConfig?>(null) }
    val mediaKeySettingsCurrentKey = remember { mutableStateOf<JoyMiMediaKeyConfig?>(null) }
    val currentTargetKey = remember { mutableStateOf<GamepadTurboKey?>(null) }
    val currentMacro = remember { mutableStateOf<MacroProfile?>(null) }
    val keySettingSheetState = rememberBottomSheetState()
    val keyboardSettingsSheetState = rememberBottomSheetState()
    val mouseSettingsSheetState = rememberBottomSheetState()
    val mediaKeySettingsSheetState = rememberBottomSheetState()
    val turboSettingsSheetState = rememberBottomSheetState()
    val macroRecordSheetState = rememberBottomSheetState()
    val macroProfileListSheetState = rememberBottomSheetState()
    val macroProfileShareSheetState = rememberBottomSheetState()
    val keySettingState = keyUIState.value

    // 选中按键后更新绑定并收起弹窗
    JoyMiV2KeySelectBottomSheet(keySettingSheetState, keySettingState, keySettingCurrentKey.value, scope) {
        // The binding changes only when a key pair is set; the sheet collapses either way.
        val currentTarget = keySettingCurrentKey.value
        if (currentTarget != null) {
            val targetKey = currentTarget.first
            if (targetKey != null) model.updateKeyBindingValue(targetKey, it)
        }
        // collapse suspends, so it runs in the composition's coroutine scope rather than in the
        // click callback.
        scope.launch { keySettingSheetState.collapse() }
    }
    JoyMiV2KeyboardSelectBottomSheet(keyboardSettingsSheetState, keyboardSettingsCurrentKey.value, scope, model)
    JoyMiV2MouseSelectBottomSheet(mouseSettingsSheetState, mouseSettingsCurrentKey.value, scope, model)
    JoyMiV2MediaKeySelectBottomSheet(mediaKeySettingsSheetState, mediaKeySettingsCurrentKey.value, scope, model)
    JoyMiV2KeyTurboBottomSheet(turboSettingsSheetState, currentTargetKey.value, model, scope)
    JoyMiV2MacroRecordBottomSheet(macroRecordSheetState, bluetoothUIState.value, scope, model)
    JoyMiV2MacroProfileShareBottomSheet(macroProfileShareSheetState, currentMacro.value, scope)
    val bluetoothSettingsState = bluetoothUIState.value
    // Gets the pending scan text, plus a callback that resets it to an empty string once the list
    // sheet has used it.
    JoyMiV2MacroProfileListSheet(macroProfileListSheetState, bluetoothSettingsState, scope, model, macroProfileShareSheetState, onClickScan, { currentMacro.value = it }, value.value, { value.value = "" })

    // stringResource works only during composition, so the texts are resolved here and passed to
    // the content for later use in callbacks.
    val successText = stringResource(R.string.text_apply_successful)
    val macroLimitText = stringResource(R.string.text_macro_step_limit_exceeded)
    // A non-null profileId means a stored profile is being edited, so the action is labelled save
    // instead of apply.
    val titleRes = if (profileId != null) R.string.action_custom_save else R.string.action_custom_apply

    IINETheme {
        joyMiV2GamepadMainContent(profileId, controller, visiblePagerType, features, pagerState, tabNameState, model, context, successText, scope, keySettingSheetState, keyboardSettingsSheetState, titleRes, mouseSettingsSheetState, mediaKeySettingsSheetState, touchUIState, macroRecordSheetState, macroProfileListSheetState, macroLimitText, turboSettingsSheetState, keyUIState, deviceInfoState, keySettingCurrentKey, keyboardUIState, keyboardSettingsCurrentKey, mouseUIState, mouseSettingsCurrentKey, mediaKeyUIState, mediaKeySettingsCurrentKey, joystickUIState, bluetoothUIState, turboUIState, currentTargetKey, otherUIState)
    }
}
