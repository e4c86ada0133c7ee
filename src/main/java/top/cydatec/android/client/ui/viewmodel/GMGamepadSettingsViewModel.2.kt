package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import com.quavetro.platform.kr.response.BurstSupportRsp
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.data.repositories.ProductRepository

class GMGamepadSettingsViewModel(
    private val productRepository: ProductRepository,
    private val gMacroProfileRepository: GMacroProfileRepository
): ViewModel() {

    companion object

    private var burstSupportConfig: BurstSupportRsp? = null
    private var macroHandleConfig: MacroHandleConfigRsp? = null

    // Key ui Status Stream
    private val _keyUIState = MutableStateFlow(
        KeySettingState(
            isInitialDataLoaded = false,
            keyLayerPositions = null
        )
    )

    // Joystick UI status stream
    private val _joystickUIState = MutableStateFlow(
        JoystickSettingState(
            isInitialDataLoaded = false,
            joystickCenters = null
        )
    )

    private val _triggerUIState = MutableStateFlow(
        TriggerSettingState(
            isInitialDataLoaded = false,
            triggerCenters = null
        )
    )

    private val _turboUIState = MutableStateFlow(
        GMKeyTurboSettingState(
            isInitialDataLoaded = false
        )
    )

    private val _macroUIState = MutableStateFlow(
        GMMacroSettingState(
            isInitialDataLoaded = false
        )
    )

    // Macro time limits reported by the device
    private var maxKeepTimeLimit = 60000
    private var maxIntervalTimeLimit = 60000
    private var maxCycleTimeLimit = 20475

    /**
     * Reload product data and generate flow data
     */
    private fun loadKeyPostions() {
        // 1. Retrieve product data from BLE Manager
        val deviceInfo = CommonBluetoothManager.deviceInfoState.value ?: return
        // The layout is looked up by the connected device's pid and vid.
        val pid = deviceInfo.pid
        val vid = deviceInfo.vid
        val gamepadKeyLayerPositions = productRepository.getGamepadKeyLayerPosition(pid, vid)

        _keyUIState.update {
            it.copy(
                keyLayerPositions = gamepadKeyLayerPositions
            )
        }
        _turboUIState.update {
            it.copy(
                keyLayerPositions = gamepadKeyLayerPositions
            )
        }

        _macroUIState.update {
            it.copy(
                keyLayerPositions = gamepadKeyLayerPositions
            )
        }
        // Key positions are published before this block, so a missing L3, R3, L2 or R2 skips the
        // centre updates while the key layers stay set.
        try {
            // 2. Store joystick center point paired data
            // first() throws when a key is missing; the catch below handles that
            val leftCenter =
                gamepadKeyLayerPositions[GamepadKeySide.FRONT]?.first { it.key == GamepadKey.L3 }?.centerPoint ?: Offset.Zero
            val rightCenter =
                gamepadKeyLayerPositions[GamepadKeySide.FRONT]?.first { it.key == GamepadKey.R3 }?.centerPoint ?: Offset.Zero
            // Stays in effect if FRONT has no entries: both centres become Offset.Zero.
            val center = leftCenter to rightCenter

            _joystickUIState.update {
                it.copy(
                    joystickCenters = center
                )
            }

            // A missing L3 or R3 throws before this point, so the trigger centres are left
            // untouched too.
            val leftTriggerCenter =
                gamepadKeyLayerPositions[GamepadKeySide.TOP]?.first { it.key == GamepadKey.L2 }?.centerPoint ?: Offset.Zero
            val rightTriggerCenter =
                gamepadKeyLayerPositions[GamepadKeySide.TOP]?.first { it.key == GamepadKey.R2 }?.centerPoint ?: Offset.Zero
            val triggerCenters = leftTriggerCenter to rightTriggerCenter

            _triggerUIState.update {
                it.copy(
                    triggerCenters = triggerCenters
                )
            }

        }catch (e: Exception){
            Log.i("GamepadSettingsViewModel", "e: $e")
        }
    }

    /**
     * Query and sync macro time limits from device
     */
    private suspend fun loadMacroTimeLimits() {
        try {
            val handleTimeResp = gMacroProfileRepository.queryHandleTime()
            // A response without handleTime keeps whatever limits are already set, which are the
            // defaults on the first call.
            val handleTime = handleTimeResp.handleTime ?: return

            // Update time limits with device values (fallback to defaults if invalid)
            maxKeepTimeLimit = if (handleTime.keepTime > 0) handleTime.keepTime else 60000
            maxIntervalTimeLimit = if (handleTime.intervalTime > 0) handleTime.intervalTime else 60000
            maxCycleTimeLimit = if (handleTime.cycleTime.toInt() > 0) handleTime.cycleTime.toInt() else 20475

            // Update UI state with new max limits for input handling
            _macroUIState.update {
                it.copy(
                    maxKeepTimeLimit = maxKeepTimeLimit,
                    maxIntervalTimeLimit = maxIntervalTimeLimit,
                    maxCycleTimeLimit = maxCycleTimeLimit
                )
            }
        } catch (e: Throwable) {
            // On any failure the fields and the macro UI state keep their previous limits.
            Log.e("GMGamepadSettingsViewModel", "loadMacroTimeLimits failed: ${e.message}")
        }
    }

    /**
     * Asynchronous loading of macro configuration data
     * Only queries and caches the raw data, no flow updates
     */
    private suspend fun loadMacroConfigData() {
        // There is no try here, so a failure from the repository reaches the caller and the cached
        // value is not replaced.
        val result = gMacroProfileRepository.queryHandleInfo()
        macroHandleConfig = result
    }

    /**
     * Asynchronously load the support configuration parameters for the device rapid fire function
     * Only queries and caches the raw data
     */
    private suspend fun loadSupportedKeyTurboData() {
        // As with the macro config, an exception propagates and the previous cached value stays.
        val response = gMacroProfileRepository.queryBurstHandleKey()
        burstSupportConfig = response
    }

    /**
     * Load key turbo functionality configuration data
     * Handles data synchronization and updates to state flows
     */
    private fun loadKeyTurboData() {
        // Copying the fields into locals lets the null checks below smart-cast them, which a
        // mutable property does not allow.
        val macroHandleConfig =  macroHandleConfig
        val response = burstSupportConfig
        val burstSupport = response?.supportEvent

        // Both caches must be filled by loadMacroConfigData and loadSupportedKeyTurboData first;
        // otherwise the turbo state is left as it was.
        if (macroHandleConfig == null) {
            Log.e("GMGamepadSettingsViewModel", "MacroHandleConfigRsp is null")
            return
        }

        if (burstSupport == null) {
            Log.e("GMGamepadSettingsViewModel", "BurstSupportEvent is null")
            return
        }

        // Extracting Key Turbo Data
        val keyTurboData =
            GMacroSDKAdapter.extractKeyTurboList(
                macroHandleConfig.torrents,
                burstSupport
            )

        // Store the turbo key data also as the initial turbo key data
        _turboUIState.update {
            // The same list is stored as the current and the initial data, so both start out equal
            // after a load.
            it.copy(
                maxTurboKeyCount = burstSupport.maxRate,
                maxPressInterval = burstSupport.minRate,
                keyTurboData = keyTurboData,
                initialKeyTurboData = keyTurboData
            )
        }
    }

    private suspend fun loadKeyChangeData() {
        val keyChangeList= getKeyChangeList()
        // The current and the initial key-change lists start out as the same list.
        _keyUIState.update {
            it.copy(
                keyChangeList = keyChangeList,
                initialKeyChangeList=keyChangeList,
            )
        }
    }

}
