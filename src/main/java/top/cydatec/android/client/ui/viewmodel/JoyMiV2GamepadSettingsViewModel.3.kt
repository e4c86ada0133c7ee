package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2JoystickConfig
import top.cydatec.android.client.data.JoyMiV2JoystickCurveConfig
import top.cydatec.android.client.data.JoyMiV2MacroConfig
import top.cydatec.android.client.data.JoyMiV2MacroInfo
import top.cydatec.android.client.data.JoyMiV2Protocol
import top.cydatec.android.client.data.JoyMiV2RemapModeConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.data.repositories.GamepadProfileRepository

class JoyMiV2GamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var profileRepository: GamepadProfileRepository

    private lateinit var _profileName: MutableStateFlow<String>

    private lateinit var _keyUIState: MutableStateFlow<KeySettingState>
    private lateinit var _keyboardUIState: MutableStateFlow<KeyboardSettingState>
    private lateinit var _mouseUIState: MutableStateFlow<MouseSettingState>
    private lateinit var _mediaKeyUIState: MutableStateFlow<MediaKeySettingState>
    private lateinit var _touchUIState: MutableStateFlow<TouchSettingState>
    private lateinit var _joystickUIState: MutableStateFlow<JoystickSettingState>
    private lateinit var _turboUIState: MutableStateFlow<KeyTurboSettingState>
    private lateinit var _otherUIState: MutableStateFlow<OtherSettingState>
    private lateinit var _macroUIState: MutableStateFlow<MacroSettingState>

    private lateinit var macroInfo: JoyMiV2MacroInfo
    private lateinit var macroConfigs: MutableMap<Int, JoyMiV2MacroConfig>

    private var profileDeviceVid: String? = null
    private var profileDevicePid: String? = null

    /**
     * Reads every configurable mode one after another. The result keeps the protocol's mode order,
     * and each mode but the last adds a 100 ms pause.
     */
    private suspend fun loadRemapModeConfigsFromDevice(): List<JoyMiV2RemapModeConfig> {
        val modes = JoyMiV2Protocol.configurableRemapModes
        return modes.mapIndexed { index, mode ->
            val configs = JoyMiV2Repository.getRemapConfigs(mode)
            // Pause between reads, except after the last mode
            if (index < JoyMiV2Protocol.configurableRemapModes.lastIndex) {
                delay(100L)
            }
            JoyMiV2RemapModeConfig(mode, configs)
        }
    }

    private suspend fun loadFromProfile(profileId: String) {
        // An unknown profile id leaves every state untouched.
        val profile = profileRepository.getProfileById(profileId) ?: return
        _profileName.value = profile.name
        profileDeviceVid = profile.deviceVid
        profileDevicePid = profile.devicePid
        val config = profileRepository.parseJoyMiV2Config(profile.joyMiV2ConfigJson)
        // A profile without macro info falls back to a default built from the protocol's supported
        // macro keys.
        macroInfo = config.macroInfo ?: JoyMiV2MacroInfo(64, JoyMiV2Protocol.supportedMacroKeys)
        // Cleared first so macros from a previously loaded profile cannot linger; a repeated key
        // keeps its last config.
        macroConfigs.clear()
        for (macroConfig in config.macroConfigs) {
            macroConfigs[macroConfig.key] = macroConfig
        }
        applyRemapState(JoyMiV2Adapter.profileRemapModeConfigs(config))
        applyTouchState(config.touchConfigs)
        applyJoystickState(config.joystickConfigs, config.joystickCurveConfigs)
        // Computed once so the motor data and the UI flag agree.
        val supportNeverShutdown = supportsNeverShutdown()
        applyOtherState(
            motorData = JoyMiV2Adapter.toMotorData(
                config.vibrationConfig,
                config.sleepConfig,
                supportNeverShutdown
            ),
            supportNeverShutdown = supportNeverShutdown
        )
        // Loading a profile always resets the macro selection to the first key.
        applyMacroState(0)
    }

    private fun applyRemapState(remapModeConfigs: List<JoyMiV2RemapModeConfig>) {
        // If two configs share a mode, the last one wins.
        val modeMap = remapModeConfigs.associate { it.mode to it.configs }
        val supportKeyList = getConfigurableKeyValues()
        // Mode 4 feeds both the key pairs and the turbo data below. A mode absent from the profile
        // yields empty lists rather than failing.
        val joyMiKeys = modeMap[4].orEmpty()
        val keyPairs = JoyMiV2Adapter.remapConfigsToKeyPairs(joyMiKeys, supportKeyList)
        _keyUIState.update {
            it.copy(
                false,
                keyPairList = keyPairs,
                sourceKeypairList = keyPairs
            )
        }
        val keyboardConfigs = JoyMiV2Adapter.remapConfigsToKeyboardConfigs(
            modeMap[0].orEmpty(),
            supportKeyList
        )
        _keyboardUIState.update {
            it.copy(false, keyboardConfigList = keyboardConfigs, sourceKeyboardConfigList = keyboardConfigs)
        }
        val mouseConfigs = JoyMiV2Adapter.remapConfigsToMouseConfigs(
            modeMap[1].orEmpty(),
            supportKeyList
        )
        _mouseUIState.update {
            it.copy(
                false,
                mouseConfigList = mouseConfigs,
                sourceMouseConfigList = mouseConfigs
            )
        }
        val mediaConfigs = JoyMiV2Adapter.remapConfigsToMediaConfigs(
            modeMap[2].orEmpty(),
            supportKeyList
        )
        _mediaKeyUIState.update {
            it.copy(
                false,
                mediaConfigList = mediaConfigs,
                sourceMediaConfigList = mediaConfigs
            )
        }
        val turboData = JoyMiV2Adapter.remapConfigsToTurboData(joyMiKeys, supportKeyList)
        _turboUIState.update {
            it.copy(false, turboData = turboData, sourceTurboData = turboData)
        }
    }

    private fun applyTouchState(touchConfigs: List<JoyMiTouchConfig>) {
        val supportKeyList = getConfigurableTouchKeyValues()
        val configByKey = touchConfigs.associateBy { it.key }
        // Exactly one entry per configurable touch key, in support-list order. Keys missing from
        // the profile get area 14, and profile entries for unsupported keys are dropped.
        val completeConfigs = supportKeyList.map { key ->
            configByKey[key] ?: JoyMiTouchConfig(key = key, areaId = 14)
        }
        _touchUIState.update {
            it.copy(
                false,
                keyTouchAreaList = completeConfigs,
                sourceKeyTouchAreaList = completeConfigs
            )
        }
    }

    private fun applyJoystickState(
        joystickConfigs: List<JoyMiV2JoystickConfig>,
        curveConfigs: List<JoyMiV2JoystickCurveConfig>
    ) {
        // Read before overwriting so the center point, rock flags and selection survive a reload;
        // the selected index is re-validated against the current state.
        val currentState = _joystickUIState.value
        val joystickData = JoyMiV2Adapter.toJoystickData(joystickConfigs, curveConfigs)
        _joystickUIState.value = joystickData.convertToJoystickSettingState().copy(
            false,
            joystickCenterPoint = currentState.joystickCenterPoint,
            joystickSelectIndex = currentState.validJoystickSelectIndex(currentState.joystickSelectIndex),
            isHasLeftRock = currentState.isHasLeftRock,
            isHasRightRock = currentState.isHasRightRock,
        )
    }

    private fun applyOtherState(motorData: MotorData, supportNeverShutdown: Boolean = supportsNeverShutdown()) {
        _otherUIState.update {
            it.copy(
                false,
                motorData = motorData,
                sourceMotorData = motorData,
                isAllowNeverShutdown = supportNeverShutdown
            )
        }
    }

    private fun applyMacroState(selectedIndex: Int) {
        val macroKeyIndexes = JoyMiV2Adapter.macroInfoToIndexes(macroInfo)
        // Clamps the requested index into the list of macro keys: with 5 entries, 7 becomes 4;
        // with no entries it becomes 0, so getOrNull yields no macro id.
        val safeIndex = selectedIndex.coerceIn(0, (macroKeyIndexes.size - 1).coerceAtLeast(0))
        val macroId = macroKeyIndexes.getOrNull(safeIndex)?.second
        // L3D and R3D are appended for macros; distinct drops them if the configurable keys
        // already include them.
        val supportKeyList = (getConfigurableGamepadKeys() + listOf(GamepadKey.L3D, GamepadKey.R3D)).distinct()
        // A key with no stored config gets a fresh one; if no macro key exists at all, id 23 is
        // used.
        val macroConfig = macroId?.let { macroConfigs[it] } ?: JoyMiV2MacroConfig(macroId ?: 23)
        val macroData = JoyMiV2Adapter.toMacroData(macroConfig, supportKeyList)
        _macroUIState.update {
            it.copy(
                false,
                macroList = List(64) { macroInfo.maxSteps },
                sourceMacroData = macroData.copy(),
                selectIndex = safeIndex,
                selectMacroData = macroData.copy(),
                linearDataList = convertMacroDataToRecordList(macroData, supportKeyList),
                supportKeyList = supportKeyList,
                macroKeyIndexes = macroKeyIndexes
            )
        }
        readCurrentMacroProfile(preserveSelection = false)
    }

}
