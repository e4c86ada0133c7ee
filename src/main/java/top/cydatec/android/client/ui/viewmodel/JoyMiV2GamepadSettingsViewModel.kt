package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiV2MacroConfig
import top.cydatec.android.client.data.JoyMiV2MacroInfo
import top.cydatec.android.client.data.JoyMiV2Protocol
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyMiDeviceCapabilities
import top.cydatec.android.client.data.model.JoyMiProductRegistry
import top.cydatec.android.client.data.repositories.GamepadProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2JoystickConfig
import top.cydatec.android.client.data.JoyMiV2JoystickCurveConfig
import top.cydatec.android.client.data.JoyMiV2RemapModeConfig
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiV2ProfileConfig
import top.cydatec.android.client.data.JoyMiV2RemapConfig
import kotlin.ranges.ClosedFloatingPointRange
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.TurboSpeed
import android.util.Log
import kotlinx.coroutines.Dispatchers
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroProfile
import kotlinx.coroutines.CoroutineScope
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.utils.GamepadKeyParser

// View model behind the JoyMi V2 gamepad settings screen: builds remap and profile configs
// from the UI state, saves them, and handles key, keyboard, mouse and media key settings.
/**
 * JoyMi V2 手柄设置页面核心ViewModel（Hilt注入）
 *
 * 封装所有设置页面的 UI 状态（按键/键盘/鼠标/触摸板/摇杆/宏/媒体键/其他）
 * 及数据加载。
 * JoyMi V2 手柄设置 ViewModel
 * Holds four independent settings screens. Each keeps an edited copy beside a last-applied copy,
 * and hasChanges tracks whether they differ.
 * View model for the JoyMi v2 gamepad settings: applies and resets joystick and
 * motor settings, and updates the macro settings and the macro recording state.
 */
@HiltViewModel
class JoyMiV2GamepadSettingsViewModel @Inject constructor(
    application: Application,
    private val macroProfileDao: MacroProfileDao,
    private val productRepository: ProductRepository,
    private val profileRepository: GamepadProfileRepository,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "JoyMiV2GamepadVM"  // 日志标签
    }

    // --- profileId 相关 ---
    // null 或 "device"=设备配置模式（profileId 置为 null），其他=profileId
    private var profileId: String? = savedStateHandle.get<String>("profileId")
        ?.takeIf { it != "device" }

    /**
     * A null profileId, including the "device" value, means device mode. Any other id edits a
     * stored profile.
     */
    val isLocalMode: Boolean get() = profileId != null

    /**
     * 配置档对应的设备 PID/VID，优先于当前连接设备用于判断设备能力
     */
    private var profileDevicePid: String? = null

    /**
     * Both stay null until a profile supplies them. While null, capability checks fall back to the
     * connected device.
     */
    private var profileDeviceVid: String? = null

    // ─── 配置档名称，供 UI 顶栏显示 ───
    private val _profileName = MutableStateFlow<String?>(null)

    val profileName: StateFlow<String?> = _profileName.asStateFlow()

    // ─── 标准按键映射 UI 状态 ───
    private val _keyUIState = MutableStateFlow(KeySettingState())

    val keyUIState: StateFlow<KeySettingState> = _keyUIState.asStateFlow()

    // ─── 键盘配置 UI 状态 ───
    private val _keyboardUIState = MutableStateFlow(KeyboardSettingState())

    val keyboardUIState: StateFlow<KeyboardSettingState> = _keyboardUIState.asStateFlow()

    // ─── 鼠标行为 UI 状态 ───
    private val _mouseUIState = MutableStateFlow(MouseSettingState())

    val mouseUIState: StateFlow<MouseSettingState> = _mouseUIState.asStateFlow()

    // ─── 媒体键映射 UI 状态 ───
    private val _mediaKeyUIState = MutableStateFlow(
        MediaKeySettingState(options = HidConsumerKey.selectableEntries)
    )

    val mediaKeyUIState: StateFlow<MediaKeySettingState> = _mediaKeyUIState.asStateFlow()

    // ─── 触摸板 UI 状态 ───
    private val _touchUIState = MutableStateFlow(TouchSettingState())

    val touchUIState: StateFlow<TouchSettingState> = _touchUIState.asStateFlow()

    // ─── 摇杆配置 UI 状态 ───
    private val _joystickUIState = MutableStateFlow(JoystickSettingState())

    val joystickUIState: StateFlow<JoystickSettingState> = _joystickUIState.asStateFlow()

    // ─── 按键连射 UI 状态 ───
    private val _turboUIState = MutableStateFlow(KeyTurboSettingState())

    val turboUIState: StateFlow<KeyTurboSettingState> = _turboUIState.asStateFlow()

    // ─── 其他设置 UI 状态 ───
    private val _otherUIState = MutableStateFlow(OtherSettingState())

    val otherUIState: StateFlow<OtherSettingState> = _otherUIState.asStateFlow()

    // ─── 宏配置 UI 状态 ───
    private val _macroUIState = MutableStateFlow(MacroSettingState())

    val macroUIState: StateFlow<MacroSettingState> = _macroUIState.asStateFlow()

    // 宏功能能力信息（默认 64 个配置，支持协议定义的宏按键）
    private var macroInfo: JoyMiV2MacroInfo? = JoyMiV2MacroInfo(
            configCount = 64,
            slotCapacities = JoyMiV2Protocol.supportedMacroKeys,
        )

    // 宏配置缓存（serverKeyValue → config）
    private val macroConfigs = mutableMapOf<Int, JoyMiV2MacroConfig>()

    /**
     * Vendor and product ids are taken from the profile first, then the connected device, then the
     * reported device info. The firmware version is used only when there is no profile vendor id,
     * or the reported device matches the profile's ids ignoring case. Otherwise null is passed, so
     * a profile for another model is never judged by the connected device's firmware.
     */
    private fun supportsNeverShutdown(): Boolean {
        // The JoyMi manager's device info wins, and the common Bluetooth manager's is the
        // fallback.
        val deviceInfo = JoyMiManager.deviceInfoState.value
            ?: CommonBluetoothManager.deviceInfoState.value
        val device = CommonBluetoothManager.currentConnectedDevice
        val vid = profileDeviceVid
            ?: device?.vid
            ?: deviceInfo?.vid
        val pid = profileDevicePid
            ?: device?.pid
            ?: deviceInfo?.pid
        // 仅当设备信息与配置档设备一致时才使用其固件版本
        val firmwareVersion = deviceInfo
            ?.takeIf { profileDeviceVid == null || (it.vid.equals(profileDeviceVid, ignoreCase = true) && it.pid.equals(profileDevicePid, ignoreCase = true)) }
            ?.version
            ?.let(JoyMiManager::parseFirmwareVersion)
        return JoyMiDeviceCapabilities.supportsNeverShutdown(vid, pid, firmwareVersion)
    }

    /** 触摸版设备支持的配置按键值 */
    private fun getConfigurableTouchKeyValues(): List<Int> = productKeyValues(touch = true)

    /** 普通设备支持的配置按键值。 */
    private fun getConfigurableKeyValues(): List<Int> = productKeyValues(touch = false)

    /**
     * Key values with no GamepadKey mapping are dropped, so this list can be shorter than the
     * configurable key values.
     */
    private fun getConfigurableGamepadKeys(): List<GamepadKey> =
        getConfigurableKeyValues().mapNotNull { serverKeyValue ->
            JoyMiV2Protocol.toGamepadKey(serverKeyValue)
        }

    /**
     * This resolves ids and firmware the same way as supportsNeverShutdown. The flag only chooses
     * between the touch and the standard key set.
     */
    private fun productKeyValues(touch: Boolean): List<Int> {
        val deviceInfo = JoyMiManager.deviceInfoState.value
            ?: CommonBluetoothManager.deviceInfoState.value
        val device = CommonBluetoothManager.currentConnectedDevice
        val vid = profileDeviceVid
            ?: device?.vid
            ?: deviceInfo?.vid
        val pid = profileDevicePid
            ?: device?.pid
            ?: deviceInfo?.pid
        // 仅当设备信息与配置档设备一致时才使用其固件版本
        val firmwareVersion = deviceInfo
            ?.takeIf { profileDeviceVid == null || (it.vid.equals(profileDeviceVid, ignoreCase = true) && it.pid.equals(profileDevicePid, ignoreCase = true)) }
            ?.version
            ?.let(JoyMiManager::parseFirmwareVersion)
        return if (touch) JoyMiProductRegistry.touchGamepadKeys(vid, pid, firmwareVersion)
        else JoyMiProductRegistry.gamepadKeys(vid, pid, firmwareVersion)
    }

    /**
     * ViewModel 初始化：
     * 1. 加载摇杆位置配置
     * 2. 根据模式分发数据加载（设备 / 配置档）
     * 3. 监听 JoyMi 按键测试上报
     */
    init {
        // Key positions load before the mode-specific data in the same coroutine, so the profile
        // or device load sees them already set.
        viewModelScope.launch {
            // 加载摇杆位置配置（两种模式共用）
            loadKeyPositions()

            // 有 profileId 时从配置档加载，否则从设备加载
            val pid = profileId
            if (pid != null) {
                loadFromProfile(pid)
            } else {
                loadFromDevice()
            }
        }

        // 按键测试上报
        viewModelScope.launch {
            // Only a report that requests force-off changes state, setting the key test to
            // FAILURE. Other reports keep the current key test state, so a failure is never
            // cleared here.
            JoyMiManager.joyMiV2KeyTestReports.collect { report ->
                val forceOff = report.requestForceOff
                _macroUIState.update { state ->
                    val cur = state.realTimeEditorState
                    state.copy(realTimeEditorState = cur.copy(
                        keyTestState = if (forceOff) KeyTestState.FAILURE else cur.keyTestState,
                    ))
                }
            }
        }
    }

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

    private suspend fun saveCurrentStateToProfile() {
        // With no profile selected nothing is saved and the name stays as it is.
        val currentProfileId = profileId ?: return
        profileRepository.saveJoyMiV2Config(currentProfileId, buildProfileConfig())
        // The name is read back after saving so the shown name matches the stored profile.
        _profileName.value = profileRepository.getProfileById(currentProfileId)?.name
    }

    /**
     * Modes are flattened into one list ordered by mode and then key, so gamepad mode 4 comes last
     * even though it is listed first below.
     */
    private fun buildCurrentRemapConfigs(): List<JoyMiV2RemapConfig> {
        return buildCurrentRemapModeConfigs()
            .flatMap { modeConfig -> modeConfig.configs }
            .sortedWith(compareBy<JoyMiV2RemapConfig> { config -> config.mode }.thenBy { config -> config.key })
    }

    // Remap modes: 4 = gamepad, 0 = keyboard, 1 = mouse, 2 = consumer (media keys).
    private fun buildCurrentRemapModeConfigs(): List<JoyMiV2RemapModeConfig> {
        return listOf(
            JoyMiV2RemapModeConfig(4, buildGamepadModeRemapConfigs()),
            JoyMiV2RemapModeConfig(0, buildKeyboardModeRemapConfigs()),
            JoyMiV2RemapModeConfig(1, buildMouseModeRemapConfigs()),
            JoyMiV2RemapModeConfig(2, buildConsumerModeRemapConfigs()),
        )
    }

    private fun buildGamepadModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        val remapConfigsByKey = JoyMiV2Adapter.keyPairsToRemapConfigs(_keyUIState.value.keyChangeList)
            .associateBy { config -> config.key }
            .toMutableMap()

        // Only turbo entries with mode 1 are kept, and they replace the plain key-pair entry for
        // the same key.
        JoyMiV2Adapter.turboDataToRemapConfigs(_turboUIState.value.keyTurboData)
            .filter { config -> config.mode == 1 }
            .forEach { config ->
                remapConfigsByKey[config.key] = config
            }

        // Macros that have steps override the key with a macro-type remap entry.
        macroConfigs.values
            .filter { config -> config.steps.isNotEmpty() }
            .forEach { config ->
                remapConfigsByKey[config.key] = JoyMiV2RemapConfig(config.key, 0, 3, config.triggerType)
            }

        // Later writes win per key: macros beat turbo, and turbo beats plain key pairs.
        return remapConfigsByKey.values
            .sortedBy { config -> config.key }
    }

    private fun buildKeyboardModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        // Entries with parameter 0 and no remap keys are left out.
        return JoyMiV2Adapter.keyboardConfigsToRemapConfigs(_keyboardUIState.value.keyChangeList)
            .filterNot { config -> config.parameter == 0 && config.remapKeys.isEmpty() }
            .sortedBy { config -> config.key }
    }

    private fun buildMouseModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        // Entries with parameter 0 whose remap keys are all zero are left out. An empty remap key
        // list also counts as all zero.
        return JoyMiV2Adapter.mouseConfigsToRemapConfigs(_mouseUIState.value.keyChangeList)
            .filterNot { config -> config.parameter == 0 && config.remapKeys.all { value -> value == 0 } }
            .sortedBy { config -> config.key }
    }

    private fun buildConsumerModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        // Only keys with at least one consumer code are sent. A cleared media key is therefore
        // absent rather than sent as empty.
        return JoyMiV2Adapter.mediaConfigsToRemapConfigs(_mediaKeyUIState.value.keyChangeList)
            .filter { config -> config.remapKeys.isNotEmpty() }
            .sortedBy { config -> config.key }
    }

    private fun buildProfileConfig(): JoyMiV2ProfileConfig {
        val (joystickConfigs, joystickCurveConfigs) = JoyMiV2Adapter.fromJoystickData(_joystickUIState.value.convertToJoystickData())
        // Default motor data is used when none has been loaded.
        val (vibrationConfig, sleepConfig) = JoyMiV2Adapter.fromMotorData(
            _otherUIState.value.motorData ?: MotorData(178, 178, 178, 178, 5),
            _otherUIState.value.supportsNeverShutdown,
        )

        return JoyMiV2ProfileConfig(
            buildCurrentRemapConfigs(),
            buildCurrentRemapModeConfigs(),
            joystickConfigs,
            joystickCurveConfigs,
            vibrationConfig,
            sleepConfig,
            _touchUIState.value.keyChangeList,
            macroInfo,
            macroConfigs.values.sortedBy { config -> config.key },
        )
    }

    private fun markKeyStateChanged() {
        // The flag comes from comparing the lists, so editing a key back to its original value
        // clears it again.
        _keyUIState.update { current ->
            current.copy(hasChanges = current.originalKeyList != current.keyChangeList)
        }
    }

    fun updateKeyBindingValue(originalKey: GamepadKey, mappedKey: GamepadKey) {
        // Only the pair whose first key matches is replaced. An unknown originalKey leaves the
        // list unchanged.
        _keyUIState.update { current ->
            current.copy(
                keyChangeList = current.keyChangeList.map { pair ->
                    if (pair.first == originalKey) originalKey to mappedKey else pair
                },
            )
        }
        markKeyStateChanged()
    }

    fun applyKeySettings() {
        applyRemapSettings(
            mode = 4,
            configs = buildGamepadModeRemapConfigs(),
        ) {
            // The current list becomes the new baseline, so hasChanges reads false afterwards.
            _keyUIState.update { current ->
                current.copy(hasChanges = false, originalKeyList = current.keyChangeList)
            }
        }
    }

    fun resetKeySettings() {
        _keyUIState.update { current ->
            current.copy(
                hasChanges = true,
                keyChangeList = current.originalKeyList.map { pair -> pair.first to pair.first },
            )
        }
        // Reset is applied at once, not left pending.
        applyKeySettings()
    }

    fun updateKeyboardConfig(keyValue: Int, fn: Int, kb: List<Int>) {
        _keyboardUIState.update { current ->
            val updatedKeyChangeList = current.keyChangeList.upsertKeyboardByKey(keyValue) {
                JoyMiKeyboardConfig(keyValue, fn, kb)
            }
            current.copy(
                hasChanges = current.originalKeyList != updatedKeyChangeList,
                keyChangeList = updatedKeyChangeList,
            )
        }
    }

    fun applyKeyboardSettings() {
        applyRemapSettings(
            mode = 0,
            configs = buildKeyboardModeRemapConfigs(),
        ) {
            _keyboardUIState.update { current ->
                current.copy(hasChanges = false, originalKeyList = current.keyChangeList)
            }
        }
    }

    fun resetKeyboardSettings() {
        // Every configurable key is reset to fn 0 and three zero key codes.
        val resetList = getConfigurableKeyValues().map { key ->
            JoyMiKeyboardConfig(key, 0, listOf(0, 0, 0))
        }
        _keyboardUIState.update { current ->
            current.copy(hasChanges = true, keyChangeList = resetList)
        }
        applyKeyboardSettings()
    }

    fun updateMouseConfig(keyValue: Int, mouseConfig: JoyMiMouseConfig) {
        _mouseUIState.update { current ->
            val updatedKeyChangeList = current.keyChangeList.upsertMouseByKey(keyValue) { mouseConfig.copy(key = keyValue) }
            current.copy(
                hasChanges = current.originalKeyList != updatedKeyChangeList,
                keyChangeList = updatedKeyChangeList,
            )
        }
    }

    fun applyMouseSettings() {
        applyRemapSettings(
            mode = 1,
            configs = buildMouseModeRemapConfigs(),
        ) {
            _mouseUIState.update { current ->
                current.copy(hasChanges = false, originalKeyList = current.keyChangeList)
            }
        }
    }

    fun resetMouseSettings() {
        // Every configurable key gets a default mouse config.
        val resetList = getConfigurableKeyValues().map { key ->
            JoyMiMouseConfig(key)
        }
        _mouseUIState.update { current ->
            current.copy(hasChanges = true, keyChangeList = resetList)
        }
        applyMouseSettings()
    }

    fun updateMediaKeyConfig(keyValue: Int, hidConsumerKey: HidConsumerKey?) {
        // A null key becomes an empty list, which the consumer mode filter then drops.
        updateMediaKeyConfig(keyValue, listOfNotNull(hidConsumerKey))
    }

    // ==================== 媒体按键设置方法 ====================

    fun updateMediaKeyConfig(keyValue: Int, hidConsumerKeys: List<HidConsumerKey>) {
        _mediaKeyUIState.update { state ->
            // 如果没有传入任何消费者键值，则清除该按键的配置（消费者键值为0）
            // 否则取第一个消费者键值作为该按键的配置
            val consumerKeys = hidConsumerKeys
                .map { it.usageId }
                .distinct()
                .take(1)

            val configToAdd = state.keyChangeList.upsertMediaByKey(keyValue) {
                JoyMiMediaKeyConfig(
                    keyValue,
                    if (consumerKeys.isNotEmpty()) consumerKeys[0] else 0,
                    0
                )
            }
            // Comparing with the last-applied list means editing back to the original values
            // clears hasChanges again.
            state.copy(
                keyChangeList = configToAdd,
                hasChanges = configToAdd != state.originalKeyList
            )
        }
    }

    fun applyMediaKeySettings() {
        // 媒体按键转换为重映射配置，模式为 2
        val configs = buildConsumerModeRemapConfigs()
        // Media keys are sent as remap mode 2. Turbo uses mode 4 through the same helper.
        applyRemapSettings(2, configs) {
            _mediaKeyUIState.update { state ->
                state.copy(
                    originalKeyList = state.keyChangeList,
                    hasChanges = false
                )
            }
        }
    }

    fun resetMediaKeySettings() {
        val keys = getConfigurableKeyValues()
        val configs = keys.map { key ->
            // 使用 0 作为默认值，表示清除该按键的消费者键值配置
            JoyMiMediaKeyConfig(key, 0)
        }
        // Every configurable key is reset to consumer value 0. hasChanges is forced true so the
        // reset is sent even when nothing differs.
        _mediaKeyUIState.update { state ->
            state.copy(
                keyChangeList = configs,
                hasChanges = true
            )
        }
        applyMediaKeySettings()
    }

    // ==================== 触屏按键设置方法 ====================

    fun updateTouchConfigList(touchConfigs: List<JoyMiTouchConfig>) {
        val allowedKeys = getConfigurableTouchKeyValues().toSet()
        _touchUIState.update { state ->
            val filtered = touchConfigs.filter { it.key in allowedKeys }
            state.copy(
                keyChangeList = filtered,
                hasChanges = filtered != state.originalKeyList
            )
        }
    }

    fun applyTouchSettings() {
        viewModelScope.launch {
            val allowedKeys = getConfigurableTouchKeyValues().toSet()
            val state = _touchUIState.value
            // The list is filtered again at apply time, so only configurable keys are saved or
            // sent.
            val filtered = state.keyChangeList.filter { it.key in allowedKeys }

            // In local mode only originalKeyList takes the filtered list. The remote branch also
            // replaces keyChangeList.
            if (isLocalMode()) {
                saveCurrentStateToProfile()
                _touchUIState.update { s ->
                    s.copy(originalKeyList = filtered, hasChanges = false)
                }
            } else {
                val success = JoyMiV2Repository.setTouchConfigs(filtered)
                // On failure both lists stay as they were, so hasChanges remains true and the user
                // can retry.
                if (success) {
                    _touchUIState.update { s ->
                        s.copy(
                            keyChangeList = filtered,
                            originalKeyList = filtered,
                            hasChanges = false
                        )
                    }
                }
            }
        }
    }

    /**
     * 标记触屏按键配置已应用
     */
    fun markTouchSettingsApplied() {
        // This marks the current edits as applied without saving or sending anything.
        _touchUIState.update { state ->
            state.copy(originalKeyList = state.keyChangeList, hasChanges = false)
        }
    }

    fun resetTouchSettings() {
        val keys = getConfigurableTouchKeyValues()
        val configs = keys.map { key ->
            JoyMiTouchConfig(key = key, gpKey = 14, type = 0, option = 0)
        }
        _touchUIState.update { state ->
            state.copy(
                keyChangeList = configs,
                hasChanges = true
            )
        }
        applyTouchSettings()
    }

    // ==================== 连发 & 宏设置方法 ====================

    fun updateTurboKey(turboKey: GamepadTurboKey) {
        _turboUIState.update { state ->
            val newList = state.keyTurboData.first.map { key ->
                if (key.key == turboKey.key) turboKey else key
            }
            // Only the entry with the matching key is replaced and the speed is kept. An unknown
            // key leaves the list unchanged.
            val newTurboData = Pair(newList, state.keyTurboData.second)
            state.copy(
                keyTurboData = newTurboData,
                hasChanges = newTurboData != state.originalKeyTurboData
            )
        }
    }

    fun updateTurboSpeedValue(value: Int) {
        _turboUIState.update { state ->
            val newTurboData = state.keyTurboData.first to TurboSpeed.fromInt(value)
            state.copy(
                keyTurboData = newTurboData,
                hasChanges = newTurboData != state.originalKeyTurboData
            )
        }
    }

    fun applyTurboSettings() {
        val configs = buildGamepadModeRemapConfigs()
        applyRemapSettings(4, configs) {
            _turboUIState.update { state ->
                state.copy(
                    originalKeyTurboData = state.keyTurboData,
                    hasChanges = false
                )
            }
        }
    }

    fun resetTurboSettings() {
        _turboUIState.update { state ->
            val newList = state.keyTurboData.first.map { key ->
                // 重置为OFF状态
                key.copy(state = GamepadTurboKeyState.OFF)
            }
            // Reset turns every key OFF and sets speed S1, then applies immediately.
            val newTurboData = newList to TurboSpeed.S1
            state.copy(
                keyTurboData = newTurboData,
                hasChanges = true
            )
        }
        applyTurboSettings()
    }

    // ==================== Helper ====================

    private fun applyRemapSettings(
        mode: Int,
        configs: List<JoyMiV2RemapConfig>,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            // Local mode saves to the profile and always counts as success. Otherwise onSuccess
            // runs only when the repository reports success.
            if (isLocalMode()) {
                saveCurrentStateToProfile()
                onSuccess()
                return@launch
            }

            val success = JoyMiV2Repository.setRemapConfigs(configs, mode)
            if (success) {
                onSuccess()
            }
        }
    }

    // ==================== 摇杆方向设置方法 ====================

    fun updateJoystickSideSelectValue(value: Int) {
        _joystickUIState.update {
            // 只使用本地缓存，不触发 API 读取
            it.copy(
                joystickSelectIndex = it.validJoystickSelectIndex(value)
            )
        }
    }

    fun updateJoystickXAxisValue(value: Boolean) {
        // The index is read once before updating. Index 0 writes the first half of each pair and
        // any other index writes the second.
        val index = _joystickUIState.value.validJoystickSelectIndex()
        // 只使用本地缓存，不触发 API 读取
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.isXAxisChanged.second)
            } else {
                Pair(it.isXAxisChanged.first, value)
            }
            // hasChanges is set true unconditionally, even if the value is unchanged. Unlike the
            // other screens, it is never compared with an original.
            it.copy(
                isXAxisChanged = newValue,
                hasChanges = true,
            )
        }
    }

    fun updateJoystickYAxisValue(value: Boolean) {
        val index = _joystickUIState.value.validJoystickSelectIndex()
        // 只使用本地缓存，不触发 API 读取
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.isYAxisChanged.second)
            } else {
                Pair(it.isYAxisChanged.first, value)
            }
            it.copy(
                isYAxisChanged = newValue,
                hasChanges = true,
            )
        }
    }

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) {
        val index = _joystickUIState.value.validJoystickSelectIndex()
        // 只使用本地缓存，不触发 API 读取
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.rockerDeadZone.second)
            } else {
                Pair(it.rockerDeadZone.first, value)
            }
            it.copy(
                rockerDeadZone = newValue,
                hasChanges = true,
            )
        }
    }

    fun updateJoystickCurveValue(value: CurveProfile) {
        val index = _joystickUIState.value.validJoystickSelectIndex()
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.rockerCurve.second)
            } else {
                Pair(it.rockerCurve.first, value)
            }
            it.copy(
                rockerCurve = newValue,
                hasChanges = true,
            )
        }
    }

    fun applyJoystickSettings() {
        viewModelScope.launch {
            val stickSettings = _joystickUIState.value.convertToJoystickData()
            val config = JoyMiV2Adapter.fromJoystickData(stickSettings)
            // In local mode the profile save counts as success. Otherwise both writes must
            // succeed, and the curve config is not sent if the first write fails.
            val applied = if (isLocalMode()) {
                saveCurrentStateToProfile()
                true
            } else {
                JoyMiV2Repository.setJoystickConfigs(config.first) &&
                    JoyMiV2Repository.setJoystickCurveConfigs(config.second)
            }
            // On failure isSettingsChanged stays true and joystickData keeps the last applied
            // values, so the change remains pending.
            if (!applied) return@launch

            _joystickUIState.update {
                it.copy(isSettingsChanged = false, joystickData = stickSettings)
            }
        }
    }

    fun resetJoystickSettings() {
        // The reset keeps the current center point and stick-presence flags. Only the tuning
        // values are replaced.
        val joyStickData = JoystickData(0, 0, 85, 85, 170, 170, 0, 0, 0, 0, 0, 85, 85, 170, 170, 0, 0)
        _joystickUIState.value = joyStickData.convertToJoystickSettingState().copy(
            isSettingsChanged = true,
            joystickCenterPoint = _joystickUIState.value.joystickCenterPoint,
            isHasLeftRock = _joystickUIState.value.isHasLeftRock,
            isHasRightRock = _joystickUIState.value.isHasRightRock
        )
        // The state must be assigned first, because apply reads _joystickUIState.value.
        applyJoystickSettings()
    }

    fun updateMotorIntensityValue(value: Int) {
        _otherUIState.update { state ->
            val motorData = state.motorData ?: MotorData(178, 178, 178, 178, 5)
            state.copy(
                motorData = motorData.copy(
                    leftMotor = value,
                    rightMotor = value,
                    leftTrigger = value,
                    rightTrigger = value,
                ),
                isSettingsChanged = true
            )
        }
    }

    fun updateAutoShutdownTimeValue(value: Int) {
        _otherUIState.update { state ->
            val motorData = state.motorData ?: MotorData(178, 178, 178, 178, 5)
            state.copy(
                motorData = motorData.copy(
                    autoSleepTime = JoyMiSleepConfig(value, value)
                        .normalized(state.supportsNeverShutdown)
                        .con
                ),
                isSettingsChanged = true
            )
        }
    }

    fun applyMotorSettings() {
        viewModelScope.launch {
            // With no motor data loaded there is nothing to apply.
            val motorData = _otherUIState.value.motorData ?: return@launch
            val config = JoyMiV2Adapter.fromMotorData(
                motorData,
                _otherUIState.value.supportsNeverShutdown
            )
            val applied = if (isLocalMode()) {
                saveCurrentStateToProfile()
                true
            } else {
                JoyMiV2Repository.setVibrationConfig(config.first) &&
                    JoyMiV2Repository.setSleepConfig(config.second)
            }
            if (!applied) return@launch
            // savedMotorData records what was last applied successfully.
            _otherUIState.update { it.copy(isSettingsChanged = false, savedMotorData = motorData) }
        }
    }

    fun resetMotorSettings() {
        _otherUIState.update {
            it.copy(
                motorData = MotorData(178, 178, 178, 178, 5),
                isSettingsChanged = true
            )
        }
        applyMotorSettings()
    }

    fun resetGamepadAxis() {
        Log.i(TAG, "JoyMi v2 axis calibration is not defined in protocol")
    }

    fun resetGamepadSettingsToDefault() {
        viewModelScope.launch {
            resetGamepadSettingsToDefaultAction()
        }
    }

    fun updateMacroSelectIndex(value: Int) {
        applyMacroState(value)
    }

    fun updateMacroLoopState(value: Boolean, loopInterval: Int) {
        _macroUIState.update {
            // With no macro loaded, only the saved flag is set.
            val macroData = it.macroData ?: return@update it.copy(isDataSaved = true)
            // A missing burst mode counts as 0x01, so it becomes 0x02 when looping and stays 0x01
            // otherwise.
            val currentBurst = macroData.burstMode ?: 1
            // Switch the burst mode to its looping or non-looping variant
            val newBurst = when (currentBurst) {
                // 0x05 is kept only while looping; turning the loop off drops it to 0x03, not back
                // to 0x05.
                0x03, 0x04 -> if (value) 0x04 else 0x03
                0x05 -> if (value) 0x05 else 0x03
                else -> if (value) 0x02 else 0x01
            }
            // The loop interval has a floor of 5, so 2 becomes 5. With looping off the loop count
            // is 0.
            val newLoopTimes = if (value) loopInterval.coerceAtLeast(5) else 0
            // A macro has a key if any step has a state above zero. The resolver gets this and the
            // loop count, so the stored trigger type can differ from newBurst.
            val isHasKey = macroData.macroData.any { step ->
                step.stepStateList.any { it > 0 }
            }
            it.copy(
                macroData = macroData.copy(
                    triggerMsg = newLoopTimes,
                    burstMode = JoyMiV2Adapter.resolveMacroTriggerType(
                        newBurst,
                        newLoopTimes,
                        isHasKey
                    )
                ),
                isDataSaved = true
            )
        }
    }

    fun prepareRecordData() {
        _macroUIState.update {
            val list = convertMacroDataToRecordingList(it.macroData, it.supportKeyList)
            it.copy(
                recordingKeyList = list,
                recordingKeyLinearList = it.recordKeyLinearList
            )
        }
    }

    fun updateMacroRecordState(isRecording: Boolean) {
        viewModelScope.launch {
            _macroUIState.update {
                // Starting a recording clears both recording lists. Stopping keeps them.
                it.copy(
                    isRecording = isRecording,
                    recordingKeyList = if (isRecording) emptyList() else it.recordingKeyList,
                    recordingKeyLinearList = if (isRecording) emptyList() else it.recordingKeyLinearList
                )
            }
            if (isRecording) {
                // The UI enters recording even when disconnected. The start command is sent only
                // if a device is connected.
                if (CommonBluetoothManager.isConnected) {
                    launch(Dispatchers.IO) {
                        sendMacroRecordStart()
                    }
                }
            } else {
                // The last key's duration is finalized before the stop command is sent.
                updateLastKeyDuration()
                if (CommonBluetoothManager.isConnected) {
                    launch(Dispatchers.IO) {
                        sendMacroRecordStop()
                    }
                }
            }
        }
    }

            fun updateMacroData() {
                // 将当前编辑器步骤持久化回当前宏索引对应的宏配置
                val state = _macroUIState.value
                // The selected segment maps to a macro index through macroKeyIndexes. If that
                // segment has no entry, nothing is saved.
                val macroIndex = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.second ?: return
                val macroData = convertRecordListToMacroData(
                    recordList = state.recordingKeyList,
                    supportKeyList = state.supportKeyList,
                    macroIndex = macroIndex
                )
                macroConfigs[macroIndex] = JoyMiV2Adapter.fromMacroData(
                    macroData = macroData,
                    supportKeyList = state.supportKeyList
                )
                // recordingList is rebuilt from the converted macroData, so the display shows what
                // was stored rather than the raw editor list.
                _macroUIState.update {
                    it.copy(
                        macroEnabled = true,
                        macroData = macroData,
                        recordingList = convertMacroDataToRecordList(
                            macroData = macroData,
                            supportKeyList = it.supportKeyList
                        )
                    )
                }
            }

            fun updateCurrentMacroSelectProfile(macroProfile: MacroProfile) {
                // 将当前选中的宏切换为预设步骤
                val state = _macroUIState.value
                val macroIndex = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.second ?: return
                val macroSteps = JoyMiV2Adapter.fromMacroProfileSteps(
                    macroProfileSteps = macroProfile.macroSteps,
                    supportKeyList = state.supportKeyList
                )
                // The current cycle time and burst mode carry over to the preset, defaulting to 0
                // when no macro is loaded.
                val cycleTime = state.macroData?.cycleTime ?: 0
                val burstMode = state.macroData?.burstMode ?: 0
                // A step counts as pressed when any of its state values is above 0. This feeds the
                // trigger type.
                val hasPressedState = macroSteps.any { step -> step.stepStateList.any { it > 0 } }
                val macroStepSize = macroSteps.size
                val triggerType = JoyMiV2Adapter.resolveMacroTriggerType(burstMode, cycleTime, hasPressedState)
                val macroData = MacroData(
                    macroSteps,
                    macroIndex,
                    cycleTime,
                    triggerType,
                    macroStepSize
                )
                val recordingKeyList = convertMacroDataToRecordingList(
                    macroData = macroData,
                    supportKeyList = state.supportKeyList
                )
                // The same linear list backs both recordingList and recordingLinearList.
                val recordingList = recordingKeyList.toMacroRecordLinearList()
                _macroUIState.update {
                    it.copy(
                        macroEnabled = true,
                        recordingList = recordingList,
                        recordingKeyList = recordingKeyList,
                        recordingLinearList = recordingList,
                        isSelectExistingProfile = false,
                        selectedProfile = macroProfile,
                        macroData = macroData
                    )
                }
            }

            fun cancelMacroRecording() {
                // 功能：取消当前录制的宏，退出录制状态。
                viewModelScope.launch {
                    _macroUIState.update {
                        it.copy(
                            isRecording = false,
                            recordingKeyList = emptyList(),
                            recordingLinearList = emptyList(),
                        )
                    }

                    // 已连接时关闭按键测试模式
                    if (CommonBluetoothManager.isConnected) {
                        JoyMiV2Repository.setKeyTestEnabled(false)
                    }
                }
            }

            fun setMacroStepDuration(duration: Long, stepIndex: Int) {
                val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
                // An out-of-range step index leaves the draft unchanged.
                val currentStep = recordingList.getOrNull(stepIndex) ?: return
                recordingList[stepIndex] = currentStep.copy(
                    timeInterval = duration.coerceIn(0L, 60_000L),
                )
                commitMacroRecordingList(recordingList)
            }

            fun setMacroIntervalDuration(duration: Long, afterStepIndex: Int?) {
                val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
                val intervalMs = duration.coerceIn(0L, 60_000L)
                // A null index changes nothing. -1 means before the first step. Any other index
                // must point at an existing step, so a value past the end is ignored.
                when (val afterStepIndex = afterStepIndex) {
                    null -> return
                    -1 -> {
                        val firstStep = recordingList.firstOrNull()
                        // If the neighbouring row is already an interval, its duration is
                        // overwritten, so two intervals never stack. An empty list falls through
                        // and inserts at 0.
                        if (firstStep?.displayKeyStateList?.isEmpty() == true) {
                            recordingList[0] = firstStep.copy(
                                timeInterval = intervalMs,
                            )
                        } else {
                            recordingList.add(
                                index = 0,
                                element = MacroStepInfo(
                                    keyStateInfo = emptyList(),
                                    startTime = System.currentTimeMillis(),
                                    timeInterval = intervalMs,
                                    displayKeyStateList = emptyList(),
                                )
                            )
                        }
                    }
                    else -> {
                        if (afterStepIndex < 0 || afterStepIndex >= recordingList.size) return
                        // When afterStepIndex is the last step, getOrNull gives null, so the
                        // interval is appended at the end.
                        val nextStep = recordingList.getOrNull(afterStepIndex + 1)
                        if (nextStep?.displayKeyStateList?.isEmpty() == true) {
                            recordingList[afterStepIndex + 1] = nextStep.copy(
                                timeInterval = intervalMs,
                            )
                        } else {
                            recordingList.add(
                                index = afterStepIndex + 1,
                                element = MacroStepInfo(
                                    keyStateInfo = emptyList(),
                                    startTime = System.currentTimeMillis(),
                                    timeInterval = intervalMs,
                                    displayKeyStateList = emptyList(),
                                )
                            )
                        }
                    }
                }
                commitMacroRecordingList(recordingList)
            }

            fun insertManualMacroStep(
                keyStateList: List<Pair<GamepadKey, MacroKeyState>>,
                afterStepIndex: Int?
            ) {
                val state = _macroUIState.value
                // Only supported keys that are not released are kept, and only the first state for
                // each key survives.
                val sanitizedKeyStateList = keyStateList
                    .filter { (key, keyState) ->
                        key in state.supportKeyList && !keyState.isReleased()
                    }
                    .distinctBy { it.first }
                val recordingList = state.recordingKeyList.toMutableList()
                // The capacity check only applies to steps that press keys. An empty step is an
                // interval row and is still inserted.
                if (sanitizedKeyStateList.isNotEmpty() && !canAppendMacroStep(recordingList)) {
                    return
                }
                // A null index inserts at the front. Any index past the end is clamped so the step
                // is appended.
                val insertIndex = (afterStepIndex ?: -1) + 1
                val targetListSize = recordingList.size
                val fixedIntervalMs = 200L
                recordingList.add(
                    index = insertIndex.coerceIn(0, targetListSize),
                    element = MacroStepInfo(
                        keyStateInfo = sanitizedKeyStateList,
                        startTime = 0L,
                        timeInterval = if (sanitizedKeyStateList.isEmpty()) 0L else fixedIntervalMs,
                    )
                )
                commitMacroRecordingList(recordingList)
            }

            /**
             * Removing a step can leave two interval rows (empty displayKeyStateList) side by
             * side, or one at the end. Example: [A, I1, B, I2], deleting B at 2, gives [A, I1,
             * I2]. I2 follows interval I1, so it is dropped, and the trailing loop then drops I1,
             * leaving [A].
             */
            fun deleteMacroStep(stepIndex: Int) {
                val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
                if (stepIndex !in recordingList.indices) return
                recordingList.removeAt(stepIndex)
                if (stepIndex in recordingList.indices) {
                    val nextStep = recordingList[stepIndex]
                    val previousStepIsInterval = recordingList.getOrNull(stepIndex - 1)?.displayKeyStateList?.isEmpty() == true
                    val lastRow = stepIndex == recordingList.lastIndex
                    if (nextStep.displayKeyStateList.isEmpty() && (previousStepIsInterval || lastRow)) {
                        recordingList.removeAt(stepIndex)
                    }
                }
                // A macro never ends on a wait, so every trailing interval row is trimmed, not
                // just one.
                while (recordingList.lastOrNull()?.displayKeyStateList?.isEmpty() == true) {
                    recordingList.removeAt(recordingList.lastIndex)
                }
                commitMacroRecordingList(recordingList)
            }

            fun clearMacroRecordingDraft() {
                commitMacroRecordingList(emptyList())
            }

    fun applyMacroSettings(onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _macroUIState.update { it.copy(isLoading = false) }
            val currentState = _macroUIState.value
            // With no valid selected segment, nothing is applied.
            val currentKeyIndex = currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex)?.second ?: return@launch
            val macroData = currentState.macroData ?: return@launch
            // A per-key limit takes priority; keys without one use the device-wide maxSteps.
            val maximumSteps = currentState.maximumSteps.getOrNull(currentKeyIndex) ?: macroInfo.maxSteps
            val macroConfig = JoyMiV2Adapter.fromMacroData(macroData, currentState.supportKeyList)
            // Too many steps means nothing is saved or sent; only the callback runs.
            if (macroConfig.steps.size > maximumSteps) {
                currentState.onMacroStepTooLong?.invoke()
                return@launch
            }

            val selectedProfile = currentState.selectedProfile
            // A selected profile whose saved steps differ from the edited steps is overwritten
            // with them, so the profile follows the applied macro.
            if (selectedProfile != null &&
                !JoyMiV2Adapter.macroProfileMatchesSteps(selectedProfile.macroSteps, macroData.macroData, currentState.supportKeyList)
            ) {
                val savedProfile = selectedProfile.copy(
                    macroSteps = JoyMiV2Adapter.toMacroProfileSteps(macroData.macroData, currentState.supportKeyList)
                )
                macroProfileDao.update(savedProfile)
                _macroUIState.update { state ->
                    state.copy(selectedProfile = savedProfile)
                }
            }
            // The map is updated before the device write, so it holds the new config even when the
            // write below returns false.
            macroConfigs[currentKeyIndex] = macroConfig
            // Local mode saves to a profile instead of the device. Otherwise remap configs are
            // sent only after the macro config write succeeds, and on any false the dialog stays
            // open and onSuccess is not called.
            if (isLocalMode()) {
                saveCurrentStateToProfile()
                _macroUIState.update { it.copy(isDialogVisible = false, originalMacroData = macroData.copy()) }
                readCurrentMacroProfile(preserveSelection = true)
                onSuccess()
            } else if (JoyMiV2Repository.setMacroConfig(macroConfig) &&
                JoyMiV2Repository.setRemapConfigs(buildGamepadModeRemapConfigs(), 4)
            ) {
                _macroUIState.update { it.copy(isDialogVisible = false, originalMacroData = macroData.copy()) }
                readCurrentMacroProfile(preserveSelection = true)
                onSuccess()
            }
        }
    }

    fun resetMacroSettings() {
        val currentState = _macroUIState.value
        currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex)?.let { (_, configIndex) ->
            val cleared = MacroData(
                configIndex = configIndex,
                isMacroKey = 0,
                index = 0,
                mode = 0
            )
            macroConfigs[configIndex] = JoyMiV2Adapter.fromMacroData(cleared, currentState.supportKeyList)
            _macroUIState.update {
                // Clearing selectedProfile keeps the apply below from writing the empty macro into
                // a profile.
                it.copy(
                    isDialogVisible = true,
                    macroData = cleared,
                    advancedData = emptyList(),
                    basicSteps = emptyList(),
                    recordedSteps = emptyList(),
                    selectedProfile = null
                )
            }
            // The state was updated synchronously above, so the launched apply reads the cleared
            // macro.
            applyMacroSettings()
        }
    }

    fun readCurrentMacroProfile(preserveSelection: Boolean = true) {
        viewModelScope.launch {
            val savedProfiles = macroProfileDao.getAll()
            val currentState = _macroUIState.value
            val macroSteps = currentState.macroData?.macroData.orEmpty()
            val selectedProfile = currentState.selectedProfile
            // A still-saved selection is kept; otherwise the first profile with matching steps is
            // chosen, or null if none match.
            val matchedProfile = if (preserveSelection && selectedProfile != null) {
                savedProfiles.find { it.identifier == selectedProfile.identifier }
            } else {
                null
            } ?: savedProfiles.find { profile ->
                JoyMiV2Adapter.macroProfileMatchesSteps(profile.macroSteps, macroSteps, currentState.supportKeyList)
            }
            _macroUIState.update { state ->
                state.copy(selectedProfile = matchedProfile)
            }
        }
    }

    /**
     * パッドのパラメータを全てデバイスに適用する。
     * ローカルモード時のみ動作する。
     */
    fun applyAllToDevice(onComplete: () -> Unit) {
        viewModelScope.launch {
            // Outside local mode onComplete is never called.
            if (!isLocalMode()) return@launch
            val profileConfig = buildProfileConfig()
            // Each later step runs only while all earlier ones succeeded; the first failure skips
            // the rest except macros.
            var result = setRemapModeConfigs(JoyMiV2Adapter.profileRemapModeConfigs(profileConfig))
            result = if (result) JoyMiV2Repository.setJoystickConfigs(profileConfig.joystickConfigs) else result
            result = if (result) JoyMiV2Repository.setJoystickCurveConfigs(profileConfig.joystickCurveConfigs) else result
            // An empty touch list is not sent and leaves the result unchanged.
            result = if (result && profileConfig.touchConfigs.isNotEmpty()) JoyMiV2Repository.setTouchConfigs(profileConfig.touchConfigs) else result
            result = if (result) {
                // A missing vibration config counts as success.
                profileConfig.vibrationConfig?.let { JoyMiV2Repository.setVibrationConfig(it) } ?: true
            } else {
                result
            }
            result = if (result) {
                profileConfig.sleepConfig?.let { JoyMiV2Repository.setSleepConfig(it) } ?: true
            } else {
                result
            }
            // The macro call comes before `&& result` so every macro config is still sent after an
            // earlier failure, while any failure still blocks onComplete.
            profileConfig.macroConfigs.forEach { result = JoyMiV2Repository.setMacroConfig(it) && result }
            if (result) onComplete()
        }
    }

    private suspend fun setRemapModeConfigs(modeConfigs: List<JoyMiV2RemapModeConfig>): Boolean {
        // Stops at the first failing mode; later modes are not sent.
        modeConfigs.forEach { modeConfig ->
            if (!JoyMiV2Repository.setRemapConfigs(modeConfig.configs, modeConfig.mode)) {
                return false
            }
        }
        return true
    }

    // ---- マクロ編集 ----

    /**
     * 利用可能な領域があるかチェック
     */
    private fun canAppendMacroStep(recordingList: List<MacroStepInfo>): Boolean {
        val uiState = _macroUIState.value
        // With no key at the selected segment, the limit of key index 0 applies.
        val macroKeyIndex = uiState.macroKeyIndexes.getOrNull(uiState.selectedSegmentIndex)?.second?.toInt() ?: 0
        // Uses the per-key step limit when present, otherwise macroInfo.maxSteps.
        val maximumSteps = uiState.maximumSteps.getOrNull(macroKeyIndex) ?: macroInfo.maxSteps
        // Only steps with at least one non-released key count against the limit, so release-only
        // steps never use capacity.
        val canAppendStep = recordingList.count { stepInfo -> stepInfo.keyStateList.any { it.second.isReleased().not() } } < maximumSteps
        if (!canAppendStep) {
            _macroUIState.update { it.copy(recordAlert = true) }
        }
        return canAppendStep
    }

    private fun commitMacroRecordingList(recordingList: List<MacroStepInfo>) {
        _macroUIState.update { macroUIState ->
            macroUIState.copy(
                recordingKeyList = recordingList,
                recordingKeyLinearList = recordingList.toMacroRecordLinearList(),
                recordAlert = false,
            )
        }
    }

    private fun List<MacroStepInfo>.toMacroRecordLinearList(): List<MacroRecordLinearData> {
        return flatMapIndexed { index, recordConfigData ->
            recordConfigData.displayKeyStateList.map { keyState ->
                val linearData = MacroRecordLinearData(
                    key = keyState.first,
                    state = keyState.second,
                    timestamp = recordConfigData.timestamp,
                    duration = recordConfigData.duration,
                    stepIndex = index,
                )
                linearData
            }
        }
    }

    /**
     * 最後に追加されたステップのdurationを更新
     */
    private fun updateLastKeyDuration() {
        val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
        val recordingLinearList = _macroUIState.value.recordingKeyLinearList.toMutableList()
        val currentTime = System.currentTimeMillis()
        // With no recorded steps nothing is updated.
        recordingList.lastOrNull()?.let { stepInfo ->
            // 最後のステップのdurationを記録
            val timeDiff = currentTime - stepInfo.timestamp
            // Rounds down to a multiple of 5 ms, e.g. 1234 ms becomes 1230 ms.
            val alignedDuration = timeDiff / 5 * 5
            recordingList.lastOrNull()?.let { lastStepInfo ->
                recordingList[recordingList.size - 1] = lastStepInfo.copy(
                    duration = alignedDuration,
                )
            }
            // 最後のステップに対応するLinearDataのdurationを更新
            val updatedLinearList = recordingLinearList.map { linearData ->
                if (linearData.stepIndex == recordingList.size - 1) {
                    linearData.copy(duration = alignedDuration)
                } else {
                    linearData
                }
            }.toMutableList()
            _macroUIState.update { macroUIState ->
                macroUIState.copy(
                    recordingKeyList = recordingList,
                    recordingKeyLinearList = updatedLinearList,
                )
            }
        }
    }

    // ========== 录制相关方法 ==========

    /**
     * 将新按键状态转换为宏步骤数据并追加到录制列表。
     */
    internal fun parseKeyListIntoRecordList(keyList: List<GamepadKeyInfo>) {
        val state = _macroUIState.value
        val recordKeyList = state.recordingKeyList.toMutableList()
        var recordKeyLinearList = state.recordingKeyLinearList.toMutableList()
        val previousStepInfo = recordKeyList.lastOrNull()
        // toMap keeps the last state for a duplicated key.
        val previousKeyStateMap = previousStepInfo?.keyStateList?.toMap() ?: emptyMap()
        val currMapKeyStateList =
            GamepadKeyParser.parseMacroKeyState(keyList)

        // 筛选出需要处理的按键（新增 / 状态变化），同时记录松开的按键
        val releaseKeyList = mutableListOf<GamepadKey>()
        // releaseKeyList is filled as a side effect of this filter, so it must run before
        // filterList reads it.
        val changedKeyList = currMapKeyStateList
            .filter { (key, currState) ->
                // 跳过不支持的按键
                if (key !in state.supportKeyList) return@filter false
                val prevState = previousKeyStateMap[key]
                // 松开的按键但上一帧没存在 → 不是有效的松开
                if (currState.isReleased && prevState == null) return@filter false
                // 状态未变化 → 跳过
                if (prevState == currState) return@filter false
                if (currState.isReleased) {
                    releaseKeyList.add(key)
                }
                true
            }

        if (changedKeyList.isNotEmpty()) {
            // 上一步骤中仍按住、且当前帧未变化也未松开的按键
            val filterList = previousStepInfo?.keyStateList?.filter { (key, keyState) ->
                // 1. 当前帧未变化
                key !in changedKeyList.map { it.first }
                        // 2. 不是 松开状态
                        // 3. 不是 根据当前帧松开
                        && !keyState.isReleased && key !in releaseKeyList
            }
            val pressedKeyList = changedKeyList.filter { !it.second.isReleased }
            val keyStateList = mutableListOf<Pair<GamepadKey, MacroKeyState>>()
            keyStateList.addAll(pressedKeyList)
            // 这里只保留 上一帧中，没有被松开的旧按键的状态，这个过滤
            if (filterList != null) {
                keyStateList.addAll(filterList)
            }
            // When every changed key is a release and no older key stays held, keyStateList is
            // empty, so the step is stored as a pure release frame with no keys.
            val newKeyStateList = if (keyStateList.isNotEmpty() && (pressedKeyList.isNotEmpty() || releaseKeyList.isNotEmpty())) keyStateList else null
            val finalKeyStateList = newKeyStateList ?: emptyList()
            val now = System.currentTimeMillis()
            val prevTimestamp = recordKeyList.lastOrNull()?.timestamp

            // Truncates toward zero to a multiple of 5 ms, e.g. a 123 ms gap gives 120 and a 4 ms
            // gap gives 0.
            val roundDownTo5Ms = { value: Long -> (value / 5L) * 5L }

            // 上一步骤的 duration = 当前时间 - 上一步骤的 timestamp，向下舍入到最近的 5ms 整数
            if (prevTimestamp != null) {
                val prevDuration = roundDownTo5Ms(now - prevTimestamp)
                val lastIndex = recordKeyList.size - 1
                // The previous step only gets its length when the next step starts, so the newest
                // step always keeps duration 0 until another change arrives.
                recordKeyList[lastIndex] = recordKeyList[lastIndex].copy(duration = prevDuration)
                // 同步更新 linear 列表中属于上一步骤的条目 duration
                recordKeyLinearList = recordKeyLinearList.map { data ->
                    if (data.stepIndex == lastIndex) data.copy(duration = prevDuration) else data
                }.toMutableList()
            }

            // 生成新的 linear 条目（duration 留空，等下次新段落开始时去填上一段）
            val newLinearEntries = finalKeyStateList.map { (key, keyState) ->
                MacroRecordLinearData(
                    key = key,
                    state = keyState,
                    timestamp = now,
                    duration = 0L,
                    stepIndex = recordKeyList.size
                )
            }

            // These entries take stepIndex = recordKeyList.size before the add below, which is the
            // index of the step appended next; moving the add first would shift them by one.
            recordKeyLinearList.addAll(newLinearEntries)

            recordKeyList.add(MacroStepInfo(
                // 当前仍按下的按键状态（新增按下 + 之前仍按住的）
                keyStateList = keyStateList,
                timestamp = now,
                duration = 0L,
                newKeyStateList = finalKeyStateList,
            ))

            // ── 录制步骤数限制检查 ──
            val currentMacroIndex = _macroUIState.value.macroKeyIndexes
                .getOrNull(_macroUIState.value.selectedSegmentIndex)?.second ?: 0
            val macroIndex = currentMacroIndex.toInt()
            // Falls back to macroInfo.maxSteps when the macro index has no per-macro limit.
            val maxSteps = state.maximumSteps.getOrNull(macroIndex)
                ?: macroInfo.maxSteps

            // 统计含有按下按键的步骤数
            val activeStepCount = recordKeyList.count { info ->
                info.keyStateList.any { (_, keyState) -> !keyState.isReleased }
            }
            // Only steps with at least one held key count toward the limit; release frames are
            // free.
            val isStepLimitReached = activeStepCount >= maxSteps

            _macroUIState.update {
                it.copy(
                    recordingKeyList = recordKeyList,
                    recordingKeyLinearList = recordKeyLinearList,
                    isStepLimitReached = isStepLimitReached
                )
            }
        }
    }

    private fun convertMacroDataToRecordingList(
        macroData: MacroData?,
        supportKeyList: List<GamepadKey>
    ): List<MacroStepInfo> {
        val stepsData = macroData?.macroData ?: emptyList()

        val stepInfo = stepsData.map { macroStep ->
            val keyStateList = supportKeyList.zip(macroStep.stepStateList)
                .mapNotNull { (key, state) ->
                    val stateInt = state.toInt()
                    // A zero or negative value means the key is not held in this step. zip stops
                    // at the shorter of the key list and the state list.
                    if (stateInt <= 0) return@mapNotNull null
                    val macroState = when (key) {
                        GamepadKey.L3D, GamepadKey.R3D -> {
                            key to MacroKeyState.Joystick(JoystickState.fromInt(stateInt))
                        }

                        else -> {
                            // Any positive value on a non-joystick key is read back as a plain
                            // press.
                            key to MacroKeyState.Normal(GamepadKeyState.PRESSED)
                        }
                    }
                    macroState
                }
            // Loaded steps have no capture time, so timestamp is 0 and only duration is kept.
            MacroStepInfo(
                keyStateList = keyStateList,
                timestamp = 0L,
                duration = macroStep.stepTime,
            )
        }
        return stepInfo
    }

    private fun convertMacroDataToRecordList(
        macroData: MacroData?,
        supportKeyList: List<GamepadKey>
    ): List<MacroRecordLinearData> {
        return convertMacroDataToRecordingList(macroData, supportKeyList).toMacroRecordLinearList()
    }

    /** 将当前录制列表转回 MacroData */
    private fun convertRecordListToMacroData(
        recordList: List<MacroStepInfo>,
        supportKeyList: List<GamepadKey>,
        macroIndex: Int
    ): MacroData {
        // 限制最多录制 maxSteps 个有效步骤（跳过所有按键都已松开的空帧）
        val cappedRecordList = buildList {
            var activeCount = 0
            for (step in recordList) {
                val hasActivePressedKey = step.keyStateList.any { (_, keyState) -> !keyState.isReleased }
                if (hasActivePressedKey) {
                    // Stops at the first held-key step past the limit, so everything after it is
                    // dropped, including release frames.
                    if (activeCount >= macroInfo.maxSteps) break
                    activeCount++
                }
                add(step)
            }
        }

        // 去除尾部所有按键都已松开或列表为空的步骤
        var trimmedRecordList = cappedRecordList.dropLastWhile { step ->
            step.keyStateList.all { (_, keyState) -> keyState.isReleased }
        }

        val stepInfo = trimmedRecordList.map { stepInfo ->
            val statesList = IntArray(supportKeyList.size) { 0 }
            stepInfo.keyStateList.forEach { (k, keyState) ->
                val index = supportKeyList.indexOf(k)
                // Released keys and keys outside supportKeyList stay 0, and the slot order follows
                // supportKeyList.
                if (index < 0 || keyState.isReleased) return@forEach
                statesList[index] = keyState.rawValue
            }
            MacroStep(
                stepStateList = statesList.toList(),
                stepTime = maxOf(if (stepInfo.keyStateList.isEmpty()) 0L else 20L, minOf(60000L, stepInfo.duration)),
            )
        }
        // Loop count and burst mode come from the macro currently in the UI state and default to 0
        // when there is none.
        val cycleTime = _macroUIState.value.macroData?.cycleTime ?: 0
        val burstMode = _macroUIState.value.macroData?.burstMode ?: 0
        // 是否存在按下任意按键的步骤
        val hasPressedKey = stepInfo.any { step -> step.stepStateList.any { it > 0 } }
        // 计算触发方式
        val macroTrigger = JoyMiV2Adapter.resolveMacroTriggerType(burstMode, cycleTime, hasPressedKey)

        return MacroData(
            // 宏地址索引
            macroIndex = macroIndex,
            macroData = stepInfo,
            // 步骤数
            macroStepNum = stepInfo.size,
            // 循环次数
            cycleTime = cycleTime,
            // 触发方式：根据 burstMode + cycleTime + 是否有按下的按键计算
            macroTrigger = macroTrigger,
        )
    }

    private fun List<JoyMiKeyboardConfig>.upsertKeyboardByKey(
        key: Int,
        factory: () -> JoyMiKeyboardConfig
    ): List<JoyMiKeyboardConfig> {
        val mutableList = toMutableList()
        val index = mutableList.indexOfFirst { it.key == key }
        val newItem = factory()
        if (index >= 0) {
            mutableList[index] = newItem
        } else {
            mutableList.add(newItem)
        }
        // The factory runs once either way. The result is re-sorted by key, so callers never
        // depend on insertion order.
        return mutableList.sortedBy { it.key }
    }

    private fun List<JoyMiMouseConfig>.upsertMouseByKey(
        key: Int,
        factory: () -> JoyMiMouseConfig
    ): List<JoyMiMouseConfig> {
        val mutableList = toMutableList()
        val index = mutableList.indexOfFirst { it.key == key }
        val newItem = factory()
        if (index >= 0) {
            mutableList[index] = newItem
        } else {
            mutableList.add(newItem)
        }
        return mutableList.sortedBy { it.key }
    }

    private fun List<JoyMiMediaKeyConfig>.upsertMediaByKey(
        key: Int,
        factory: () -> JoyMiMediaKeyConfig
    ): List<JoyMiMediaKeyConfig> {
        val mutableList = toMutableList()
        val index = mutableList.indexOfFirst { it.key == key }
        val newItem = factory()
        if (index >= 0) {
            mutableList[index] = newItem
        } else {
            mutableList.add(newItem)
        }
        return mutableList.sortedBy { it.key }
    }

    override fun onCleared() {
        super.onCleared()
        CoroutineScope(Dispatchers.IO).launch {
        }
    }
}
