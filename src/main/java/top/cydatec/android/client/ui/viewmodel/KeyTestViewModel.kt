/*
 * Turns button reports from one of three controller families into a key-test screen state,
 * published as a StateFlow. The platform is checked once at construction, and init picks one path.
 * MTD input reports are collected, or JoyMi V2 key-test reports are collected after the device is
 * put into key-test mode, or any other device is set up through BleUtils with this object
 * registered as its button listener. Every path feeds handleKeyInfoList, which adds entries to the
 * full history and to the list of new presses. updateKeyTestEffect switches isBeforeEffect, and
 * onCleared turns JoyMi V2 key-test mode off again.
 */
package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.util.common.BleUtils
import com.dorravo.sdk.util.common.ListenerManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2Protocol
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.MTDButton
import top.cydatec.android.client.data.MTDDataAdapter
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoyMiProductRegistry
import top.cydatec.android.client.utils.GamepadKeyParser

/**
 * 按键测试的状态管理器
 */
@HiltViewModel
class KeyTestViewModel @Inject constructor() : ViewModel(), OnButtonStatusListener {

    // 是否为 JoyMi V2 设备
    private val isJoyMiV2 =
        CommonBluetoothManager.currentPlatform == DevicePlatform.JOYMI_V2 ||
            CommonBluetoothManager.deviceInfoState.value?.platform == DevicePlatform.JOYMI_V2 ||
            JoyMiManager.deviceInfoState.value?.platform == DevicePlatform.JOYMI_V2

    // 是否为 MTD 设备
    private val isMTD =
        CommonBluetoothManager.currentPlatform == DevicePlatform.MTD ||
            CommonBluetoothManager.deviceInfoState.value?.platform == DevicePlatform.MTD

    // UI 状态
    private val _uiState = MutableStateFlow(
        KeyTestUIState(showOriginalKeyToggle = !(isJoyMiV2))
    )
    /**
     * Read-only view of _uiState; all writes go through _uiState.update.
     */
    val uiState: StateFlow<KeyTestUIState> = _uiState.asStateFlow()

    /**
     * MTD is checked before JoyMi V2, so if both flags are true the MTD path wins. Both flags were
     * computed once when the object was built, so a later platform change is not picked up.
     */
    init {
        if (isMTD) {
            // MTD: 订阅输入上报，按开关在 Original(原始) 与 Mapped(映射后) 数据间切换展示。
            // 按键列表按当前连接设备的 Joycon 侧过滤出可用键。
            viewModelScope.launch {
                // The side may be null; it is passed to isAvailable unchanged.
                val side = CommonBluetoothManager.currentConnectedDevice?.joyconSide
                // Keys in mapping order, plus five extra keys, are kept only if available for this
                // side; distinct drops any extra that the mapping already produced.
                val displayKeys = (MTDButton.mappingOrder
                    .mapNotNull { MTDDataAdapter.gamepadKey(it) } +
                        listOf(GamepadKey.SL, GamepadKey.SR, GamepadKey.Turbo, GamepadKey.L3D, GamepadKey.R3D))
                    .filter { MTDDataAdapter.isAvailable(it, side) }
                    .distinct()
                // The list must be set before reports arrive, because handleKeyInfoList drops
                // Normal keys that are not in displayKeyList.
                _uiState.update { it.copy(displayKeyList = displayKeys) }

                // collect never returns and runs until viewModelScope is cancelled. isBeforeEffect
                // is read for each report, so a toggle affects the next report without restarting
                // collection.
                MTDManager.inputReports.collect { report ->
                    val snapshot = if (_uiState.value.isBeforeEffect) report.original else report.mapped
                    handleKeyInfoList(MTDDataAdapter.keyInfos(snapshot))
                }
            }
        } else if (isJoyMiV2) {
            // JoyMi V2: 订阅按键测试上报，并开启按键测试模式。
            viewModelScope.launch {
                // The JoyMi V2 adapter also receives this list when each report is converted.
                _uiState.update { it.copy(displayKeyList = getJoyMiV2DisplayKeyList()) }
                JoyMiManager.joyMiV2KeyTestReports.collect { report ->
                    handleKeyInfoList(
                        JoyMiV2Adapter.keyTestReportToGamepadKeyInfos(report, _uiState.value.displayKeyList)
                    )
                }
            }
            // Enabling runs in its own coroutine on IO, so it is not held up by the collecting
            // coroutine above, which never completes.
            viewModelScope.launch(Dispatchers.IO) {
                JoyMiV2Repository.setKeyTestEnabled(true)
            }
        } else {
            // The device is configured in a fixed order: priority, then operation mode, then
            // after-effect. The listener is registered only after these calls.
            viewModelScope.launch {
                // 设置 ckdevice 蓝牙的处理优先级
                BleUtils.getInstance().setCKDevicePriorityLevel(3);
                // 进入操作模式
                BleUtils.getInstance().enterCKDeviceOperationMode()
                // 默认key定义与模式
                BleUtils.getInstance().cKDeviceAfterEffect()

                // 按键状态回调
                ListenerManager.getInstance().setOnButtonStatusListener(this@KeyTestViewModel)
            }
        }
    }

    /**
     * Device info comes from JoyMiManager first and falls back to CommonBluetoothManager. vid and
     * pid prefer the connected device. Registry keys that toGamepadKey cannot map are dropped,
     * then L3D and R3D are added and duplicates removed.
     */
    private fun getJoyMiV2DisplayKeyList(): List<GamepadKey> {
        val deviceInfo = JoyMiManager.deviceInfoState.value ?: CommonBluetoothManager.deviceInfoState.value
        val currentDevice = CommonBluetoothManager.currentConnectedDevice
        val vid = currentDevice?.vid ?: deviceInfo?.vid
        val pid = currentDevice?.pid ?: deviceInfo?.pid
        val firmwareVersion = JoyMiManager.parseFirmwareVersion(deviceInfo?.version)
        return JoyMiProductRegistry.gamepadKeys(vid, pid, firmwareVersion)
            .mapNotNull { JoyMiV2Protocol.toGamepadKey(it) }
            .plus(listOf(GamepadKey.L3D, GamepadKey.R3D))
            .distinct()
    }

    /**
     * 按键状态回调
     */
    override fun receiveCKDeviceIssuedKey(all_key: ArrayList<Int>?) {
        // A null list is ignored, and no state change happens.
        if (all_key == null) return
        handleKeyInfoList(
            GamepadKeyParser.parseGamepadKeyList(all_key)
        )
    }

    /**
     * 处理按键事件列表，记录历史并过滤出新按下的键
     */
    private fun handleKeyInfoList(keyInfoList: List<GamepadKeyInfo>) {
        // update retries its lambda if the state changed while it ran, so batches arriving close
        // together from different sources do not overwrite each other.
        viewModelScope.launch {
            _uiState.update { state ->
                // 更新历史记录列表
                val updateKeyInfoList = state.keyList + keyInfoList

                // 取出上一次 L2/R2 扳机信息
                val lastL2TriggerInfo = state.keyList.lastOrNull { it is GamepadKeyInfo.Trigger && it.key == GamepadKey.L2 }
                // Both lookups use the history from before this batch, so entries in the same
                // batch are never compared with each other.
                val lastR2TriggerInfo = state.keyList.lastOrNull { it is GamepadKeyInfo.Trigger && it.key == GamepadKey.R2 }

                // 过滤出需要更新到 key 列表的键
                val filterKeyInfoList = keyInfoList.filter { it ->
                    when (it) {
                        is GamepadKeyInfo.Normal -> {
                            // A Normal key counts only when it is pressed, displayed, and its last
                            // history entry is not pressed. Example: with history [A pressed], a
                            // new A press is skipped; after an A release, the next A press is
                            // kept. Two presses of the same key in one batch both pass.
                            it.currentState == GamepadKeyState.PRESSED &&
                                    state.displayKeyList.contains(it.currentKey) &&
                                    state.keyList.lastOrNull { pre -> pre.currentKey == it.currentKey }?.currentState != GamepadKeyState.PRESSED
                        }

                        is GamepadKeyInfo.Trigger -> {
                            // A trigger counts on a released-to-pressed edge; if that trigger has
                            // no earlier entry, any press counts. Example: after L2 released, L2
                            // pressed is kept, and a further L2 pressed is not.
                            when (it.key) {
                                GamepadKey.L2 -> lastL2TriggerInfo?.let { preInfo ->
                                    preInfo.currentState == GamepadKeyState.RELEASED && it.state == GamepadKeyState.PRESSED
                                } ?: (it.state == GamepadKeyState.PRESSED)

                                GamepadKey.R2 -> lastR2TriggerInfo?.let { preInfo ->
                                    preInfo.currentState == GamepadKeyState.RELEASED && it.state == GamepadKeyState.PRESSED
                                } ?: (it.state == GamepadKeyState.PRESSED)

                                else -> false
                            }
                        }

                        else -> false
                    }
                }

                // 追加过滤后的按键
                val updateFilterKeyInfoList = state.filterKeyList + filterKeyInfoList

                // Both lists only ever grow; nothing in this class clears them.
                state.copy(
                    keyList = updateKeyInfoList,
                    filterKeyList = updateFilterKeyInfoList
                )
            }
        }
    }

    /**
     * 更新 key test 的效果
     */
    fun updateKeyTestEffect(before: Boolean) {
        // For MTD and JoyMi V2 only the flag changes. For other devices the SDK effect command is
        // sent first, on the calling thread, and then the flag is updated.
        if (isMTD) {
            // MTD 无需下发 key test 模式命令，只切换 UI 当前展示的数据流。
            viewModelScope.launch {
                _uiState.update { it.copy(isBeforeEffect = before) }
            }
        } else if (isJoyMiV2) {
            viewModelScope.launch {
                _uiState.update { it.copy(isBeforeEffect = before) }
            }
        } else {
            if(before) {
                BleUtils.getInstance().cKDeviceBeforeEffect()
            } else{
                BleUtils.getInstance().cKDeviceAfterEffect()
            }

            viewModelScope.launch {
                _uiState.update { it.copy(isBeforeEffect = before) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // JoyMi V2 退出时关闭按键测试模式
        if (isJoyMiV2) {
            // A new scope is used because viewModelScope is already cancelled during onCleared.
            // The disable call is not tied to any lifecycle and runs after this object is cleared.
            CoroutineScope(Dispatchers.IO).launch {
                JoyMiV2Repository.setKeyTestEnabled(false)
            }
        }
    }
}
