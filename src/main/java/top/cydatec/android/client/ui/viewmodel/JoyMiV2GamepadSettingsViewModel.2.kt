package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2MacroConfig
import top.cydatec.android.client.data.JoyMiV2MacroInfo
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.data.repositories.ProductRepository

/**
 * JoyMi V2 手柄设置 ViewModel
 */
class JoyMiV2GamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var productRepository: ProductRepository

    private lateinit var _keyUIState: MutableStateFlow<KeySettingState>

    private lateinit var _keyboardUIState: MutableStateFlow<KeyboardSettingState>

    private lateinit var _mouseUIState: MutableStateFlow<MouseSettingState>

    private lateinit var _mediaKeyUIState: MutableStateFlow<MediaKeySettingState>

    private lateinit var _touchUIState: MutableStateFlow<TouchSettingState>

    private lateinit var _joystickUIState: MutableStateFlow<JoystickSettingState>

    private lateinit var _turboUIState: MutableStateFlow<KeyTurboSettingState>

    private lateinit var _macroUIState: MutableStateFlow<MacroSettingState>
    private lateinit var macroUIState: StateFlow<MacroSettingState>

    private lateinit var macroInfo: JoyMiV2MacroInfo
    private lateinit var macroConfigs: MutableMap<Int, JoyMiV2MacroConfig>
    private suspend fun loadKeyPositions() {
        // Without device info, nothing is updated and every state keeps its previous layer
        // positions.
        val baseInfo = CommonBluetoothManager.deviceInfoState.value ?: return
        val currentDevice = CommonBluetoothManager.currentConnectedDevice
        // Each of vid, pid and style comes from the connected device when it has one, otherwise
        // from the reported device info.
        val currentInfo = baseInfo.copy(
            vid = currentDevice?.vid ?: baseInfo.vid,
            pid = currentDevice?.pid ?: baseInfo.pid,
            style = currentDevice?.style ?: baseInfo.style,
        )
        val positions = productRepository.getGamepadKeyLayerPosition(currentInfo)

        // Falls back to Offset.Zero when the FRONT side or its L3 entry is absent; the same holds
        // for R3 below.
        val l3Point = positions[GamepadKeySide.FRONT]?.find { it.key == GamepadKey.L3 }?.centerPoint ?: Offset.Zero
        val r3Point = positions[GamepadKeySide.FRONT]?.find { it.key == GamepadKey.R3 }?.centerPoint ?: Offset.Zero

        _keyUIState.update { it.copy(gamepadKeyLayerPositions = positions) }
        _keyboardUIState.update { it.copy(gamepadKeyLayerPositions = positions) }
        _mouseUIState.update { it.copy(gamepadKeyLayerPositions = positions) }
        _mediaKeyUIState.update { it.copy(gamepadKeyLayerPositions = positions) }
        _touchUIState.update { it.copy(gamepadKeyLayerPositions = positions) }
        _turboUIState.update { it.copy(gamepadKeyLayerPositions = positions) }
        _macroUIState.update {
            it.copy(
                gamepadKeyLayerPositions = positions,
            )
        }
        // The L3 and R3 centres become the analog ranges, and both curve indexes are flagged for
        // reset whenever positions reload.
        _joystickUIState.update {
            it.copy(
                curve1ShouldResetIndex = true,
                curve2ShouldResetIndex = true,
                analogRanges = (l3Point to r3Point)
            )
        }
    }

    /**
     * Load config from V2 gamepad device.
     */
    private suspend fun loadFromDevice() {
        val remapConfigs = loadRemapModeConfigsFromDevice()
        applyRemapState(remapConfigs)
        // Each group is read and applied before the next is requested, with a 100 ms pause between
        // groups.
        delay(100)

        val touchConfigs = JoyMiV2Repository.getTouchConfigs()
        applyTouchState(touchConfigs)
        delay(100)

        val joystickConfigs = JoyMiV2Repository.getJoystickConfigs()
        val curveConfigs = JoyMiV2Repository.getJoystickCurveConfigs()
        applyJoystickState(joystickConfigs, curveConfigs)
        delay(100)

        // The same flag feeds both the motor data and the state, so the two agree.
        val neverShutdown = supportsNeverShutdown()
        val vibrationConfig = JoyMiV2Repository.getVibrationConfig()
        val sleepConfig = JoyMiV2Repository.getSleepConfig()
        applyOtherState(
            motorData = JoyMiV2Adapter.toMotorData(vibrationConfig, sleepConfig, neverShutdown),
            supportsNeverShutdown = neverShutdown,
        )
        delay(100)

        val info = JoyMiV2Repository.getMacroInfo()
        // Set before the loop, which iterates macroInfo.keys; clearing drops configs for keys from
        // an earlier load.
        macroInfo = info
        macroConfigs.clear()
        // Applied once with index 0 while macroConfigs is still empty.
        applyMacroState(0)
        for (key in macroInfo.keys) {
                val config = JoyMiV2Repository.getMacroConfig(key)
                macroConfigs[key] = config

                // 如果加载的是当前选中的宏，立即更新UI
                if (macroUIState.value.macroKeyIndexes.getOrNull(macroUIState.value.selectedSegmentIndex)?.second == key) {
                    // getOrNull yields null for an out-of-range selection, so no refresh happens
                    // then.
                    applyMacroState(macroUIState.value.selectedSegmentIndex)
                }
            }

    }




}
