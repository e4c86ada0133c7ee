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

/**
 * JoyMi V2 手柄设置页面核心ViewModel（Hilt注入）
 *
 * 封装所有设置页面的 UI 状态（按键/键盘/鼠标/触摸板/摇杆/宏/媒体键/其他）
 * 及数据加载。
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

}
