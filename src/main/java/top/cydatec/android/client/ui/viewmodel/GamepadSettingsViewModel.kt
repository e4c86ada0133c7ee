/*
 * Keeps one StateFlow per gamepad settings screen (key remap, joystick, trigger, turbo, light,
 * motor, macro), fills each from the device when the view model is created and writes it back when
 * the user applies. Each read stores a continuation in its own slot, asks BleUtils for the data
 * and suspends until the matching receive callback resumes that slot. Each screen state holds an
 * original copy beside the edited one; a collector started after the initial read recomputes the
 * changed flag, and most apply methods make the edited copy the new original. Macro steps convert
 * between an editable step list and the device's per-step key-state arrays.
 */
package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import com.dorravo.sdk.util.common.ListenerManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.LampLightData
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.data.model.TriggerData
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.data.repositories.ProductRepository
import com.dorravo.sdk.util.common.BleUtils
import ble.gatt.DeviceDataParser
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.model.CurveProfile
import kotlin.math.max
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.TurboSpeed
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.builtins.nullable
import top.cydatec.android.client.data.model.LampLightSettingData
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import kotlin.coroutines.resume
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.utils.GamepadKeyParser
import android.content.Context
import kotlin.coroutines.resumeWithException

// Holds the UI state of the gamepad settings screens (keys, joystick, trigger, turbo, light, motor, macro).
// Holds the UI state of the gamepad settings screens (keys, joystick, trigger, turbo, light, motor, macro).
// Device-callback overrides that receive data from the gamepad and resume the pending reads,
// plus the handling of issued keys that updates the joystick, trigger and macro UI state.
/**
 * # GamepadSettingsViewModel: 手柄设置状态管理 /
 * ViewModel managing gamepad settings state.
 *
 * **功能说明 / Function Description**：
 * 1. **UI 状态管理**：管理灯光和其他（马达）设置的 UI 状态 /
 *    Manages UI state for light and other (motor) settings
 * 2. **响应式数据流**：
 *    - 使用 StateFlow 管理不同类型的 UI 状态
 *    - 灯光与马达的调节先更新 UI 状态，应用时再写入设备
 * 3. **异步数据交互**：
 *    - 实现读写回调接口处理蓝牙异步响应
 *    - 使用协程等待设备响应结果
 *    - 支持读取、应用和重置操作
 * 4. **数据序列化**：
 *    - 使用 kotlinx.serialization 进行 JSON 序列化
 *    - 与 BleUtils 交互同步设备配置
 *
 * **使用场景 / Use Cases**：
 * - 实时灯光效果调节 /
 *   Real-time lighting effect adjustment
 *
 * **线程安全机制 / Thread Safety**：
 * - 异步操作在 viewModelScope 协程中运行 /
 *   Async operations run in viewModelScope coroutines
 * - 使用 suspendCancellableCoroutine 等待回调结果 /
 *   Uses suspendCancellableCoroutine to await callback results
 */
@HiltViewModel
class GamepadSettingsViewModel @Inject constructor(
    private val productRepository: ProductRepository,
    private val macroProfileDao: MacroProfileDao
) : ViewModel(), OnReadDataListener, OnWriteDataListener, OnButtonStatusListener {
    /**
     * Pending key-remap list read. The before-list and after-list reads share this one slot, so
     * only one of them may be in flight at a time; getKeyChangeList keeps that by awaiting them in
     * turn.
     */
    private var readKeyListContinuation: CancellableContinuation<List<GamepadKey>>? = null

    /**
     * Pending turbo state read, resumed by receiveDeviceTurboData with the per-key turbo states,
     * the auto states and the speed value; null lists arrive here as empty lists.
     */
    private var readTurboKeyDataContinuation: CancellableContinuation<Triple<List<Int>, List<Int>, Int>>? = null

    /**
     * Pending read of the turbo-capable keys (first) and of the keys that also support auto turbo
     * (second), resumed by receiveDeviceSupportTurboList.
     */
    private var readTurboSupportKeyDataContinuation: CancellableContinuation<Pair<List<GamepadKey>, List<GamepadKey>>>? =
        null

    /**
     * Pending light read; receiveDeviceLamplightData resumes it with null when the reply does not
     * decode, so callers must accept a null LampLightData.
     */
    private var readLightDataContinuation: CancellableContinuation<LampLightData?>? = null

    /**
     * Pending motor read, resumed with null on a reply that does not decode, like the light,
     * trigger and joystick slots.
     */
    private var readMotorDataContinuation: CancellableContinuation<MotorData?>? = null

    /**
     * Pending trigger read, filled by readTriggerData and resumed by receiveDeviceTriggerData.
     */
    private var readTriggerDataContinuation: CancellableContinuation<TriggerData?>? = null

    /**
     * Pending joystick read, filled by readJoystickData and resumed by receiveDeviceRockerData.
     */
    private var readJoystickDataContinuation: CancellableContinuation<JoystickData?>? = null

    /**
     * Pending read of the keys a macro may use. The order of that list is the column order of
     * every macro step's state array, so both macro conversion directions depend on it.
     */
    private var readMacroSupportKeyListContinuation: CancellableContinuation<List<GamepadKey>>? =
        null

    /**
     * Pending macro data read. Unlike the other slots, a reply that fails to decode resumes it
     * with the exception, which readMacroData then throws.
     */
    private var readMacroDataContinuation: CancellableContinuation<MacroData>? = null

    /**
     * Guards readMacroDataContinuation: a second readMacroData call waits for the lock instead of
     * replacing the continuation while the first read is still pending.
     */
    private val readMacroDataMutex = Mutex()

    /**
     * The mutable flows are internal, not private, because the collector classes write their
     * changed flags back into them; the UI reads the read-only views.
     */
    internal val _keyUIState = MutableStateFlow(KeySettingState())

    val keyUIState: StateFlow<KeySettingState> = _keyUIState.asStateFlow()

    internal val _joystickUIState = MutableStateFlow(JoystickSettingState())

    val joystickUIState: StateFlow<JoystickSettingState> = _joystickUIState.asStateFlow()

    internal val _triggerUIState = MutableStateFlow(TriggerSettingState())

    val triggerUIState: StateFlow<TriggerSettingState> = _triggerUIState.asStateFlow()

    internal val _turboUIState = MutableStateFlow(KeyTurboSettingState())

    val turboUIState: StateFlow<KeyTurboSettingState> = _turboUIState.asStateFlow()

    internal val _lightUIState = MutableStateFlow(LightSettingState())

    val lightUIState: StateFlow<LightSettingState> = _lightUIState.asStateFlow()

    internal val _otherUIState = MutableStateFlow(OtherSettingState())

    val otherUIState: StateFlow<OtherSettingState> = _otherUIState.asStateFlow()

    internal val _macroUIState = MutableStateFlow(MacroSettingState())

    val macroUIState: StateFlow<MacroSettingState> = _macroUIState.asStateFlow()

    /**
     * 加载前端设置显示数据
     */
    init {
        // Registers this view model for read and write replies before any of the reads launched
        // below are issued; onCleared removes it again, but only while it is still the registered
        // listener.
        ListenerManager.getInstance().setOnChangeKeyReadDataListener(this)
        ListenerManager.getInstance().setOnChangeKeyWriteDataListener(this)
        // 初始化按键配置界面数据
        viewModelScope.launch {
            // 获取设备按键改变列表
            val keyChangeList = getKeyChangeList()
            // Original and edited lists start as the same list, so KeySettingCollector reports no
            // change until an edit.
            _keyUIState.update {
                it.copy(
                    originalKeyList = keyChangeList,
                    keyChangeList = keyChangeList
                )
            }
            // 读取宏步骤长度
            readMacroStepList()

            // Layout data is applied only when device info is already known; without it the key,
            // turbo and macro screens keep their default positions and the joystick and trigger
            // center points stay at their defaults.
            CommonBluetoothManager.deviceInfoState.value?.let { deviceInfo ->
                val layerPositions = productRepository.getGamepadKeyLayerPosition(deviceInfo)
                val deviceFeatures = BleManager.deviceFeatures
                // When no feature data has been read yet, both sticks are treated as present.
                val isHasLeftStick = deviceFeatures?.isHasLeftRock ?: true
                val isHasRightStick = deviceFeatures?.isHasRightRock ?: true
                //更新KeyboardLayer的正面键盘内容
                _keyUIState.update { it.copy(keyPositions = layerPositions) }
                // 更新连发设置界面数据
                _turboUIState.update { it.copy(keyPositions = layerPositions) }
                // 更新宏编辑界面数据
                _macroUIState.update { it.copy(keyPositions = layerPositions) }
                //获取手柄摇杆中心点并更新摇杆中心点
                try {
                    // The left stick's center is the L3 key's center on the front layer and the
                    // right stick's is R3's; a missing layer or key gives Offset.Zero.
                    val lJoyStickCenterPoint =
                        layerPositions[GamepadKeySide.FRONT]?.find { it.key == GamepadKey.L3 }?.centerPoint
                            ?: Offset.Zero
                    val rJoyStickCenterPoint =
                        layerPositions[GamepadKeySide.FRONT]?.find { it.key == GamepadKey.R3 }?.centerPoint
                            ?: Offset.Zero
                    // After the stick flags change, the current selection index is passed through
                    // validJoystickSelectIndex on the state that already carries those flags.
                    _joystickUIState.update {
                        it.copy(
                            isHasLeftRock = isHasLeftStick,
                            isHasRightRock = isHasRightStick,
                            joystickCenterPoint = Pair(lJoyStickCenterPoint, rJoyStickCenterPoint)
                        ).let { state ->
                            state.copy(
                                joystickSelectIndex = state.validJoystickSelectIndex(
                                    value = state.joystickSelectIndex
                                )
                            )
                        }
                    }

                    //获取手柄扳机中心点并更新扳机中心点
                    val lTriggerCenterPoint =
                        layerPositions[GamepadKeySide.TOP]?.find { it.key == GamepadKey.L2 }?.centerPoint
                            ?: Offset.Zero
                    // Trigger centers come from L2 and R2 on the top layer, again Offset.Zero when
                    // absent.
                    val rTriggerCenterPoint =
                        layerPositions[GamepadKeySide.TOP]?.find { it.key == GamepadKey.R2 }?.centerPoint
                            ?: Offset.Zero
                    _triggerUIState.update {
                        it.copy(
                            triggerCenterPoint = Pair(lTriggerCenterPoint, rTriggerCenterPoint)
                        )
                    }
                } catch (e: Exception) {
                    // A failure here is only logged; state updates made before it remain in place.
                    Log.i("GamepadSettingsViewModel", "e: $e")
                }
            }
            // 响应改键界面UI状态改变
            _keyUIState.collect(KeySettingCollector(this@GamepadSettingsViewModel))
        }
        // 初始化摇杆界面数据
        viewModelScope.launch {
            // This coroutine runs alongside the key one above, each suspending on its own
            // continuation slot. A null reply keeps the default joystick state.
            val joystickSetting = readJoystickData()
            val currentState = _joystickUIState.value
            // Device values replace the state, while center points and stick flags are taken from
            // the current state; the selection index is validated against the current state and
            // then again against the new one.
            joystickSetting?.convertToJoystickSettingState()
                ?.copy(
                    joystickCenterPoint = currentState.joystickCenterPoint,
                    isHasLeftRock = currentState.isHasLeftRock,
                    isHasRightRock = currentState.isHasRightRock,
                    joystickSelectIndex = currentState.validJoystickSelectIndex(
                        value = currentState.joystickSelectIndex
                    )
                )
                ?.let { state ->
                    state.copy(joystickSelectIndex = state.validJoystickSelectIndex(value = state.joystickSelectIndex))
                }
                ?.let { _joystickUIState.value = it }
            // collect never returns; each state recomputes isJoystickChanged.
            _joystickUIState.collect(JoystickSettingCollector(this@GamepadSettingsViewModel))
        }
        // 初始化扳机界面数据
        viewModelScope.launch {
            // A null trigger reply keeps the defaults; otherwise only the center points are
            // carried over from the current state.
            val triggerSetting = readTriggerData()
            triggerSetting?.convertToTriggerSettingState()
                ?.copy(triggerCenterPoint = _triggerUIState.value.triggerCenterPoint)
                ?.let { _triggerUIState.value = it }
            // Same pattern as the joystick: each state recomputes isTriggerChanged.
            _triggerUIState.collect(TriggerSettingCollector(this@GamepadSettingsViewModel))
        }
        // 初始化连发界面数据
        viewModelScope.launch {
            // Suspends on two device reads in turn: the support lists first, then the states.
            val turboSetting = readTurboList()
            // Both copies map copy() over the keys, so original and edited lists start equal but
            // do not share list instances.
            _turboUIState.update {
                it.copy(
                    originalKeyTurboData = Pair(
                        turboSetting.first.map { it.copy() },
                        turboSetting.second
                    ),
                    keyTurboData = Pair(
                        turboSetting.first.map { it.copy() },
                        turboSetting.second
                    )
                )
            }
            _turboUIState.collect(KeyTurboSettingCollector(this@GamepadSettingsViewModel))
        }
        // 初始化灯光界面数据
        viewModelScope.launch {
            // The light reply may be null; both copies then stay null and the light setters below
            // keep lightData null.
            val lightSetting = readLightData()
            _lightUIState.update {
                it.copy(
                    lightData = lightSetting,
                    originalLightData = lightSetting
                )
            }
            _lightUIState.collect(LightSettingCollector(this@GamepadSettingsViewModel))
        }
        // 初始化其他界面数据
        viewModelScope.launch {
            // Motor data may also be null; the motor setters then keep motorData null.
            val motorSetting = readMotorData()
            _otherUIState.update {
                it.copy(
                    originalMotorData = motorSetting,
                    motorData = motorSetting
                )
            }
            _otherUIState.collect(OtherSettingCollector(this@GamepadSettingsViewModel))
        }
        // 初始化宏编辑界面数据
        viewModelScope.launch {
            //获取当前设备支持的宏组列表
            BleManager.deviceFeatures?.macroArray?.let { macroArray ->
                val deviceCurrentSupportMacroArray =
                    macroArray.toMutableList().apply { removeAt(0) }
                val macroSupportList = mutableListOf<Pair<MacroKeyType, Int>>()
                // The first element of macroArray is dropped; each remaining element equal to 1
                // marks a supported slot, paired with the MacroKeyType at the same position and
                // with that position as the slot index later sent to readMacroData. Example: [x,
                // 1, 0, 1] gives slots 0 and 2.
                deviceCurrentSupportMacroArray
                    .forEachIndexed { index, b ->
                        if (b.toInt() == 1) macroSupportList.add(
                            Pair(
                                first = MacroKeyType.values()[index],
                                second = index
                            )
                        )
                    }
                // 获取宏支持的按键列表
                val macroSupportKeyList = readMacroSupportKeyList()
                // With no supported slot nothing is read and the macro state keeps its defaults,
                // including an empty supportKeyList; otherwise the first slot is read and shown,
                // decoded with the support list read just before.
                macroSupportList.firstOrNull()?.let { firstMacro ->
                    // 读取第一个可用宏组
                    val initialMacroData = readMacroData(macroIndex = firstMacro.second)
                    // 更新宏支持/未支持列表
                    _macroUIState.update { macroList ->
                        macroList.copy(
                            supportKeyList = macroSupportKeyList,
                            recordKeyLinearList = convertMacroDataToRecordList(
                                macroData = initialMacroData,
                                supportKeyList = macroSupportKeyList
                            ),
                            macroKeyIndexes = macroSupportList,
                            originalMacroData = initialMacroData.copy(),
                            macroData = initialMacroData.copy()
                        )
                    }
                    // 读取当前宏配置
                    readCurrentMacroProfile()
                }
            }
            // 响应宏编辑界面UI状态改变
            // This collector runs even when the device reports no macro array.
            _macroUIState.collect(MacroSettingCollector(this@GamepadSettingsViewModel))
        }
    }

    /**
     * Sets this object as the button-status listener, whose callback here is
     * receiveCKDeviceIssuedKey; stopKeyMonitor clears it again.
     */
    fun startKeyMonitor() {
        ListenerManager.getInstance().setOnButtonStatusListener(this)
    }

    fun stopKeyMonitor() {
        ListenerManager.getInstance().setOnButtonStatusListener(null)
    }

    override fun onCleared() {
        // A newer instance may have registered itself meanwhile; only this one's entries are cleared.
        if (DeviceDataParser.getInstance().dataListener === this) ListenerManager.getInstance().setOnChangeKeyReadDataListener(null)
        if (DeviceDataParser.getInstance().writeListener === this) ListenerManager.getInstance().setOnChangeKeyWriteDataListener(null)
        super.onCleared()
    }

    fun updateKeyBindingValue(
        beforeKey: GamepadKey,
        afterKey: GamepadKey,
    ) {
        viewModelScope.launch {
            _keyUIState.update { it ->
                it.copy(
                    keyChangeList =
                        it.keyChangeList.toMutableList().apply {
                            // Replaces the pair whose first key is identical (===) to beforeKey
                            // with beforeKey to afterKey, at the index found by indexOf; if no
                            // pair matches, the copied list stays unchanged. Example: [(A, A), (B,
                            // B)] with beforeKey B and afterKey X gives [(A, A), (B, X)].
                            firstOrNull { pair -> pair.first === beforeKey }?.let { pair ->
                                this[it.keyChangeList.indexOf(pair)] = beforeKey to afterKey
                            }
                        },
                )
            }
        }
    }

    /**
     * Reads the before list and then the after list, strictly one after the other because both use
     * readKeyListContinuation, and pairs them by position; zip stops at the shorter list, so
     * surplus entries on either side are dropped.
     */
    private suspend fun getKeyChangeList(): List<Pair<GamepadKey, GamepadKey>> {
        val beforeKeyChangeList: List<GamepadKey> = readDeviceBeforeKeyChangeList()
        val afterKeyChangeList: List<GamepadKey> = readDeviceAfterKeyChangeList()
        return beforeKeyChangeList.zip(afterKeyChangeList)
    }

    /**
     * Suspends until receiveDeviceBeforeKeyChangeList resumes the shared slot; the after-list read
     * below works the same way through its own callback.
     */
    private suspend fun readDeviceBeforeKeyChangeList(): List<GamepadKey> =
        suspendCancellableCoroutine {
            readKeyListContinuation = it
            // The continuation is stored before the request is sent, so a reply delivered during
            // the call still finds it.
            BleUtils.getInstance().readDeviceBeforeKeyChangeList()
        }

    private suspend fun readDeviceAfterKeyChangeList(): List<GamepadKey> =
        suspendCancellableCoroutine {
            readKeyListContinuation = it
            BleUtils.getInstance().readDeviceAfterKeyChangeList()
        }

    fun applyKeySettings() {
        viewModelScope.launch {
            // The pairs are split into two parallel lists of raw values in the same order, e.g.
            // [(A, X), (B, B)] gives before [A, B] and after [X, B] as raw values.
            val beforeKeyChangeList =
                ArrayList(keyUIState.value.keyChangeList.unzip().first.map { it.rawValue })
            val afterKeyChangeList =
                ArrayList(keyUIState.value.keyChangeList.unzip().second.map { it.rawValue })
            Log.i("GamepadSettingsViewModel", "applyKeySettings:\n beforeList: $beforeKeyChangeList \n afterList: $afterKeyChangeList")
            BleUtils.getInstance().writeDeviceKeyChangeData(beforeKeyChangeList, afterKeyChangeList)
            // TODO: 检测应用是否成功
            _keyUIState.update {
                // The edited list becomes the original right after the write call, without waiting
                // for a device reply, so isKeyChanged turns false.
                it.copy(originalKeyList = it.keyChangeList)
            }
        }
    }

    fun resetKeySettings() {
        viewModelScope.launch {
            // Every original pair becomes its first key mapped to itself, e.g. (A, X) becomes (A,
            // A); the result is then written by applyKeySettings, whose coroutine reads the state
            // after this update.
            val resetedKeyChangeList =
                _keyUIState.value.originalKeyList.map {
                    val afterKey = it.first
                    it.copy(second = afterKey)
                }
            _keyUIState.update {
                it.copy(keyChangeList = resetedKeyChangeList)
            }
            applyKeySettings()
        }
    }

    fun updateJoystickSideSelectValue(value: Int) {
        viewModelScope.launch {
            // The requested index goes through validJoystickSelectIndex before it is stored.
            _joystickUIState.update { it.copy(joystickSelectIndex = it.validJoystickSelectIndex(value)) }
        }
    }

    fun updateJoystickXAxisValue(
        value: Boolean,
    ) {
        viewModelScope.launch {
            val joyStickSelectIndex = _joystickUIState.value.joystickSelectIndex
            val newPairValue =
                when (joyStickSelectIndex) {
                    0 -> value to _joystickUIState.value.isXAxisChanged.second
                    1 -> _joystickUIState.value.isXAxisChanged.first to value
                    else -> false to false
                }
            _joystickUIState.value = _joystickUIState.value.copy(isXAxisChanged = newPairValue)
        }
    }

    fun updateJoystickYAxisValue(
        value: Boolean,
    ) {
        viewModelScope.launch {
            val joystickSelectIndex = _joystickUIState.value.joystickSelectIndex
            val newPairValue =
                when (joystickSelectIndex) {
                    0 -> value to _joystickUIState.value.isYAxisChanged.second
                    1 -> _joystickUIState.value.isYAxisChanged.first to value
                    else -> false to false
                }
            _joystickUIState.value = _joystickUIState.value.copy(isYAxisChanged = newPairValue)
        }
    }

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) {
        viewModelScope.launch {
            // Index 0 edits the first range; any other index edits the second, unlike the axis
            // setters, which clear both flags for other indexes.
            val newDeadZone = if (_joystickUIState.value.joystickSelectIndex == 0) {
                _joystickUIState.value.rockerDeadZone.copy(first = value)
            } else {
                _joystickUIState.value.rockerDeadZone.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(
                rockerDeadZone = newDeadZone
            )
        }
    }

    fun updateJoystickCurveValue(value: CurveProfile) {
        viewModelScope.launch {
            // Same split as the dead zone: index 0 edits the first curve, any other index the
            // second.
            val newCurve = if (_joystickUIState.value.joystickSelectIndex == 0) {
                _joystickUIState.value.rockerCurve.copy(first = value)
            } else {
                _joystickUIState.value.rockerCurve.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(
                rockerCurve = newCurve
            )
            Log.i("GamepadSettingsViewModel", "updateJoystickCurveValue: $newCurve")
        }
    }

    private suspend fun readJoystickData(): JoystickData? {
        // Suspends until receiveDeviceRockerData resumes with the decoded data or null.
        return suspendCancellableCoroutine { continuation ->
            readJoystickDataContinuation = continuation
            BleUtils.getInstance().readDeviceRockerData()
        }
    }

    // Sends the current joystick settings to the device and records them as the applied data
    fun applyJoystickSettings() {
        viewModelScope.launch {
            // The state is converted to JoystickData and sent as JSON; the write reply is not
            // awaited.
            val data = joystickUIState.value.convertToJoystickData()
            val jsonString = Json.encodeToString(JoystickData.serializer(), data)
            Log.i("GamepadSettingsViewModel", "applyJoystickSettings jsonString: $jsonString")
            BleUtils.getInstance().writeDeviceRockerData(jsonString)
            // originalJoystickData is recomputed inside update from the state at that moment, so
            // JoystickSettingCollector then finds equal data and reports no change.
            _joystickUIState.update { it.copy(originalJoystickData = it.convertToJoystickData()) }
        }
    }

    fun resetJoystickSettings() {
        viewModelScope.launch {
            // Fixed default values replace the whole state, keeping stick availability, center
            // points and a validated selection index, and are then written through
            // applyJoystickSettings.
            _joystickUIState.value =
                JoystickData(12, 12, 85, 85, 170, 170, 0, 0, 0, 12, 12, 85, 85, 170, 170, 0, 0)
                    .convertToJoystickSettingState()
                    .copy(
                        isHasLeftRock = joystickUIState.value.isHasLeftRock,
                        isHasRightRock = joystickUIState.value.isHasRightRock,
                        joystickCenterPoint = joystickUIState.value.joystickCenterPoint
                    )
                    .let {
                        it.copy(
                            joystickSelectIndex = it.validJoystickSelectIndex(
                                joystickUIState.value.joystickSelectIndex
                            )
                        )
                    }
            applyJoystickSettings()
        }
    }

    fun updateTriggerDeadZoneValue(value: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) {
        viewModelScope.launch {
            // Both dead zones arrive together and replace the pair as a whole.
            _triggerUIState.value = _triggerUIState.value.copy(
                triggerDeadZone = value
            )
        }
    }

    fun updateTriggerCurveValue(value: Pair<CurveProfile, CurveProfile>) {
        viewModelScope.launch {
            // Trigger curves are also set as a pair; only this view model's copy changes until
            // applyTriggerSettings.
            _triggerUIState.value = _triggerUIState.value.copy(
                triggerCurve = value.copy()
            )
        }
    }

    private suspend fun readTriggerData(): TriggerData? {
        // Suspends until receiveDeviceTriggerData resumes with the decoded data or null.
        return suspendCancellableCoroutine { continuation ->
            readTriggerDataContinuation = continuation
            BleUtils.getInstance().readDeviceTriggerData()
        }
    }

    // Sends the current trigger settings to the device and records them as the applied data
    fun applyTriggerSettings() {
        viewModelScope.launch {
            val data = triggerUIState.value.convertToTriggerData()
            val jsonString = Json.encodeToString(TriggerData.serializer(), data)
            Log.i("GamepadSettingsViewModel", "applyTriggerSettings jsonString: $jsonString")
            BleUtils.getInstance().writeDeviceTriggerData(jsonString)
            // As for the joystick, the original is recomputed from the state inside update, so the
            // change flag clears.
            _triggerUIState.update { it.copy(originalTriggerData = it.convertToTriggerData()) }
        }
    }

    fun resetTriggerSettings() {
        viewModelScope.launch {
            // Fixed defaults replace the trigger state, keeping only the center points, and are
            // written at once.
            _triggerUIState.value =
                TriggerData(10, 10, 85, 85, 170, 170, 0, 10, 10, 85, 85, 170, 170)
                    .convertToTriggerSettingState().copy(
                        triggerCenterPoint = triggerUIState.value.triggerCenterPoint
                    )
            applyTriggerSettings()
        }
    }

    companion object {
        /**
         * Tag used by the turbo logging; the other log calls pass the class name as a literal.
         */
        private const val TAG = "GamepadSettingsViewModel"
    }

    fun updateTurboKey(turboKey: GamepadTurboKey) {
        viewModelScope.launch {
            // The key must already be in keyTurboData: indexOfFirst gives -1 for an absent key,
            // and the assignment below needs a valid index.
            val index = turboUIState.value.keyTurboData.first.indexOfFirst { it.key == turboKey.key }
            val cacheList = turboUIState.value.keyTurboData.first.toMutableList()
            cacheList[index] = turboKey.copy()

            _turboUIState.update {
                it.copy(
                    keyTurboData = Pair(cacheList, turboUIState.value.keyTurboData.second)
                )
            }
        }
    }

    fun updateTurboSpeedValue(value: Int) {
        viewModelScope.launch {
            // TurboSpeed.fromInt maps the slider value to a speed; the key list is left as it is.
            _turboUIState.update {
                it.copy(
                    keyTurboData = Pair(
                        turboUIState.value.keyTurboData.first,
                        TurboSpeed.fromInt(value)
                    )
                )
            }
        }
    }

    suspend fun readTurboList(): Pair<List<GamepadTurboKey>, TurboSpeed> {
        val turboCfg = readTurboSupportKeyData()
        val dataCfg = readTurboKeyData()
        // Holds the turbo keys that are not in the auto list; a key counts as supporting auto when
        // it is not in this set, that is, when it is in the auto list.
        val autoList = turboCfg.first.toSet() - turboCfg.second.toSet()
        val dataMap = turboCfg.second.zip(dataCfg.second)
        // Turbo states align by position with the turbo keys, auto states with the auto keys, and
        // the higher value wins, auto giving 2. Example: turbo keys [A, B, C], auto keys [B],
        // turbo states [1, 0, 0] and auto states [1] give A ON without auto support, B AUTO with
        // auto support and C OFF.
        val turboList = turboCfg.first.zip(dataCfg.first).map {
            val supportAuto = !autoList.contains(it.first)
            val autoEnable = dataMap.find { data -> data.first == it.first }?.second == 1
            val state = max(if (autoEnable) 2 else 0, it.second) // 选择优先级更高的
            GamepadTurboKey(
                key = it.first,
                state = when (state) {
                    0 -> GamepadTurboKeyState.OFF
                    1 -> GamepadTurboKeyState.ON
                    2 -> GamepadTurboKeyState.AUTO
                    else -> GamepadTurboKeyState.OFF
                },
                supportAuto = supportAuto
            )
        }

        // The third element is the raw speed value, converted with TurboSpeed.fromInt.
        return turboList to TurboSpeed.fromInt(dataCfg.third)
    }

    /**
     * Awaited before readTurboKeyData in readTurboList, so the two turbo slots are never both
     * pending from that path.
     */
    private suspend fun readTurboSupportKeyData() = suspendCancellableCoroutine<Pair<List<GamepadKey>, List<GamepadKey>>> { continuation ->
        readTurboSupportKeyDataContinuation = continuation
        BleUtils.getInstance().readDeviceSupportTurboList()
    }

    private suspend fun readTurboKeyData() = suspendCancellableCoroutine<Triple<List<Int>, List<Int>, Int>> { continuation ->
        readTurboKeyDataContinuation = continuation
        BleUtils.getInstance().readDeviceTurboData()
    }

    /**
     * 应用连发设置
     */
    fun applyTurboSettings() {
        viewModelScope.launch {
            // Both lists follow keyTurboData order; an AUTO key writes 0 in the turbo list and 1
            // in the auto list, which is how readTurboList reads it back. Example: A ON, B AUTO, C
            // OFF with only B supporting auto gives turbo [1, 0, 0] and auto [1].
            val cacheTurboList = _turboUIState.value.keyTurboData.first

            // 格式化需设置连发的按键状态列表，字节取值 0~1， 0：连发关闭，1：连发打开
            val turboStateList = cacheTurboList.map { if (it.state == GamepadTurboKeyState.ON) 1 else 0 }
            // 格式化支持自动连发的按键状态列表，字节取值 0~1， 0：自动关闭，1：自动打开
            val autoStateList = _turboUIState.value.keyTurboData.first.filter { it.supportAuto }.map { if (it.state == GamepadTurboKeyState.AUTO) 1 else 0 }
            // 格式化当前连发速度
            val turboSpeed = _turboUIState.value.keyTurboData.second.rawValue

            // The write reply is not awaited before the original is updated below.
            BleUtils.getInstance().writeDeviceTurboData(ArrayList(turboStateList), ArrayList(autoStateList), turboSpeed)
            // 更新原始状态数据
            _turboUIState.update {
                it.copy(
                    // 更新生效。
                    originalKeyTurboData = it.keyTurboData
                )
            }
            Log.i(TAG, "turboStateList = $turboStateList autoStateList = $autoStateList turboSpeed = $turboSpeed")
        }
    }

    /**
     * 复位连发设置的修改内容。
     */
    fun resetTurboSettings() {
        viewModelScope.launch {
            // 关闭所有按键的连发并恢复默认连发速度
            _turboUIState.update {
                // Every key is set OFF with speed S12 while supportAuto is kept; both copies get
                // the same data, so isKeyTurboChanged stays false, and the result is then written
                // through applyTurboSettings.
                val resetData = it.originalKeyTurboData.copy(
                    first = it.originalKeyTurboData.first.map { button ->
                        button.copy(state = GamepadTurboKeyState.OFF)
                    },
                    second = TurboSpeed.S12
                )
                it.copy(
                    keyTurboData = resetData,
                    originalKeyTurboData = resetData
                )
            }
            applyTurboSettings()
        }
    }

    /**
     * Suspends until receiveDeviceLamplightData resumes with the decoded data or null.
     */
    private suspend fun readLightData() = suspendCancellableCoroutine<LampLightData?> { continuation ->
        readLightDataContinuation = continuation
        BleUtils.getInstance().readDeviceLamplightData()
    }

    /**
     * 修改混灯或灯效的呼吸开关
     */
    fun updateLightBreathSwitchValue(value: Boolean) {
        viewModelScope.launch {
            val lightData = _lightUIState.value.lightData
            // The switch is written into every lamp entry as 1 or 0; with no light data the state
            // stays null.
            val newLightData = lightData?.lamplight?.map { data ->
                data.copy(breathSwitch = if (value) 1 else 0)
            }

            // 写回到lightUIState里
            _lightUIState.value = _lightUIState.value.copy(lightData = newLightData?.let { LampLightData(it) })
        }
    }

    fun updateLightBrightnessValue(value: Int) {
        viewModelScope.launch {
            // 更新UI
            val lamplight = _lightUIState.value.lightData?.lamplight?.map { it.copy(brightness = value) }
            // Brightness likewise applies to every lamp entry.
            _lightUIState.value = _lightUIState.value.copy(lightData = lamplight?.let { LampLightData(it) })
        }
    }

    fun updateLightSpeedValue(value: Int) {
        viewModelScope.launch {
            // Breath speed is set on every lamp entry as well.
            val lamplight = _lightUIState.value.lightData?.lamplight?.map { it.copy(breathSpeed = value) }
            _lightUIState.value = _lightUIState.value.copy(lightData = lamplight?.let { LampLightData(it) })
        }
    }

    fun updateLightColorValue(value: Color) {
        viewModelScope.launch {
            val lamplight = _lightUIState.value.lightData?.lamplight?.map {
                // Compose color components are floats from 0 to 1; each is scaled by 255 and
                // truncated, e.g. 0.5 gives 127 and 1.0 gives 255.
                it.copy(R = (value.red * 255).toInt(), G = (value.green * 255).toInt(), B = (value.blue * 255).toInt())
            }
            Log.i("GamepadSettingsViewModel", "updateLightColorValue: $lamplight")
            _lightUIState.value = _lightUIState.value.copy(lightData = lamplight?.let { LampLightData(it) })
        }
    }

    /**
     * # applyLightSettings: 应用当前灯光设置 /
     * Apply current light settings.
     *
     * **功能说明 / Function Description**：
     * 1. **序列化转换**：
     *    - 将灯光数据序列化为 JSON 字符串
     *    - 使用 kotlinx.serialization 进行转换
     * 2. **设备同步**：
     *    - 调用 BleUtils 将数据写入设备
     *    - 在 viewModelScope 协程中执行
     * 3. **状态更新**：
     *    - 将已写入的灯光数据记为原始数据
     */
    fun applyLightSettings() {
        viewModelScope.launch {
            // The nullable serializer lets a null lightData be encoded too, as the JSON literal
            // null.
            val jsonString = Json.encodeToString(LampLightData.serializer().nullable, _lightUIState.value.lightData)
            Log.i("GamepadSettingsViewModel", "applyLightSettings jsonString: $jsonString")

            BleUtils.getInstance().writeDeviceLamplightData(jsonString)
            // 把已写入设备的数据记为原始数据
            _lightUIState.update {
                // Runs after the write call returns, not after a device reply.
                it.copy(originalLightData = it.lightData)
            }
        }
    }

    /**
     * # resetLightSettings: 重置灯光设置 /
     * Reset light settings to default values.
     *
     * **功能说明 / Function Description**：
     * 1. **默认值恢复**：
     *    - 将每个灯光设置项重置为默认值
     *    - 调用 copy() 重置指定属性
     * 2. **双重状态更新**：
     *    - 同时更新 lightData 和 originalLightData
     * 3. **自动应用**：
     *    - 修改完成后立即调用 applyLightSettings() 同步设备
     */
    fun resetLightSettings() {
        viewModelScope.launch {
            val originalLightData = _lightUIState.value.originalLightData
            // When no light data was ever read, nothing is reset, but applyLightSettings still
            // runs and sends the current lightData.
            if (originalLightData != null) {
                val lamplight = originalLightData.lamplight.map {
                    // Fixed color, breath and brightness values are set on every lamp entry; the
                    // other fields of each entry are kept.
                    it.copy(R = 0, G = 0, B = 255, breathSpeed = 1024, breathSwitch = 0, brightness = 255)
                }

                val data = LampLightData(lamplight)
                // Setting both copies equal keeps isLightChanged false while applyLightSettings
                // writes the values.
                _lightUIState.value = _lightUIState.value.copy(lightData = data, originalLightData = data)
            }
            applyLightSettings()
        }
    }

    /**
     * # readMotorData: 读取马达数据(挂起函数) /
     * Read motor data (suspending function).
     *
     * **功能说明 / Function Description**：
     * 1. **异步等待机制**：
     *    - 使用 suspendCancellableCoroutine 挂起当前协程
     *    - 保存 Continuation 对象以便后续恢复
     * 2. **设备交互**：
     *    - 调用 BleUtils 读取设备马达数据
     *    - 实际数据通过读取回调返回
     * 3. **协程等待**：
     *    - 挂起直到回调中恢复 Continuation
     *
     * **返回值 / Returns**：
     * MotorData from device
     */
    suspend fun readMotorData(): MotorData? = suspendCancellableCoroutine { continuation ->
        readMotorDataContinuation = continuation
        BleUtils.getInstance().readDeviceMotorData()
    }

    /**
     * # applyMotorSettings: 应用马达设置 /
     * Apply motor settings.
     *
     * **功能说明 / Function Description**：
     * 1. **序列化与传输**：
     *    - 将 motorData 序列化为 JSON
     *    - 调用 BleUtils 发送到设备
     * 2. **状态更新**：
     *    - 将已写入的马达数据记为原始数据
     */
    fun applyMotorSettings() {
        viewModelScope.launch {
            // A null motorData is sent as the JSON literal null.
            val jsonString = Json.encodeToString(MotorData.serializer().nullable, _otherUIState.value.motorData)
            BleUtils.getInstance().writeDeviceMotorData(jsonString)
            // 把已写入设备的数据记为原始数据
            _otherUIState.update {
                it.copy(originalMotorData = it.motorData)
            }
        }
    }

    /**
     * # resetMotorSettings: 重置马达设置 /
     * Reset motor settings to default values.
     *
     * **功能说明 / Function Description**：
     * 1. **默认值恢复**：
     *    - motorData 与 originalMotorData 都设置为默认马达数据
     * 2. **自动同步**：
     *    - 恢复后立即调用 applyMotorSettings() 同步设备
     */
    fun resetMotorSettings() {
        viewModelScope.launch {
            val data = MotorData(178, 178, 178, 178, 5)
            // Both copies get the fixed defaults, so isOtherSettingChanged stays false, and the
            // values are then written.
            _otherUIState.value = _otherUIState.value.copy(motorData = data, originalMotorData = data)
            applyMotorSettings()
        }
    }

    /**
     * # resetGamepadAxis: 重置手柄摇杆轴矫正 /
     */
    fun resetGamepadAxis() {
        // Delegates to BleManager; no state in this view model changes.
        BleManager.resetGamepadAxis()
    }

    /**
     * # resetGamepadSettingsToDefault: 重置手柄为出厂设置
     */
    fun resetGamepadSettingsToDefault() {
        BleManager.resetGamepadSettingsToDefault()
    }

    // 更新震动
    fun updateMotorIntensityValue(value: Int) {
        viewModelScope.launch {
            // copy(value, value, value, value) sets the first four constructor parameters
            // positionally to the same intensity and keeps the rest; a null motorData stays null.
            _otherUIState.value = _otherUIState.value.copy(motorData = _otherUIState.value.motorData?.copy(value, value, value, value))
        }
    }

    fun updateAutoShutdownTimeValue(value: Int) {
        viewModelScope.launch {
            _otherUIState.value = _otherUIState.value.copy(
                // 滑条值 31 写入 357913，其余值原样写入。
                motorData = _otherUIState.value.motorData?.copy(
                    autoShutdownTime = if (value == 31) 357913 else value
                )
            )
        }
    }

    fun updateMacroSelectIndex(value: Int) {
        viewModelScope.launch {
            // The segment index is stored first, so the UI switches before the reads finish.
            _macroUIState.update { state -> state.copy(selectedSegmentIndex = value) }

            // 切换宏后先读取设备支持按键，再读取当前宏数据。
            val supportKeyList = readMacroSupportKeyList()

            val macroKeyIndexList = _macroUIState.value.macroKeyIndexes
            // An index with no slot stops here, after the support list read, leaving the previous
            // macro data and display list in place.
            val macroKeyInfo = macroKeyIndexList.getOrNull(value) ?: return@launch
            val mappedMacroKeyByte = macroKeyInfo.second.toInt()

            // Waits behind any other pending macro read, because readMacroData holds a lock.
            val macroData = readMacroData(mappedMacroKeyByte)

            // Original and edited data start equal, and the display list is rebuilt with the
            // support list just read.
            _macroUIState.update { oldState ->
                oldState.copy(
                    supportKeyList = supportKeyList,
                    recordKeyLinearList = convertMacroDataToRecordList(macroData, supportKeyList),
                    macroData = macroData.copy(),
                    originalMacroData = macroData.copy()
                )
            }
            // Selects the stored profile whose steps match the data just read.
            readCurrentMacroProfile()
        }
    }

    private fun readMacroStepList() {
        viewModelScope.launch {
            // Without feature data, or when isSupportStepExtension is not 1, maximumSteps is left
            // unchanged; where it has no entry for a slot, the step checks use 42.
            val deviceFeatures = BleManager.deviceFeatures ?: return@launch
            if (deviceFeatures.isSupportStepExtension != 1) return@launch

            val stepList = BleManager.readMacroSupportStepList()
            // A null step list is stored as an empty list.
            _macroUIState.update { it.copy(maximumSteps = stepList ?: listOf()) }
        }
    }

    private suspend fun readMacroSupportKeyList(): List<GamepadKey> {
        // Suspends until receiveDeviceSupportMacroList resumes it; codes with no GamepadKey are
        // already dropped there.
        return suspendCancellableCoroutine { continuation ->
            readMacroSupportKeyListContinuation = continuation
            BleUtils.getInstance().readDeviceSupportMacroList()
        }
    }

    private suspend fun readMacroData(macroIndex: Int): MacroData {
        // The lock is held from storing the continuation until the reply resumes it, so concurrent
        // callers such as init and updateMacroSelectIndex read one at a time. A decode failure is
        // rethrown from this call.
        return readMacroDataMutex.withLock {
            suspendCancellableCoroutine { continuation ->
                readMacroDataContinuation = continuation
                BleUtils.getInstance().readDeviceMacroData(macroIndex)
            }
        }
    }

    fun updateCurrentMacroSelectProfile(marcoProfile: MacroProfile) {
        viewModelScope.launch {
            // Does nothing until macro data has been read.
            val macroData = _macroUIState.value.macroData ?: return@launch

            // 预设只替换宏步骤和步骤数。
            val replacedMacroData = macroData.copy(
                macroData = marcoProfile.macroSteps,
                stepNumber = marcoProfile.macroSteps.size
            )

            // The display list is rebuilt with the current support list; originalMacroData is left
            // as read from the device, so the profile stays unapplied until applyMacroSettings.
            val recordList = convertMacroDataToRecordList(
                macroData = replacedMacroData,
                supportKeyList = _macroUIState.value.supportKeyList,
            )
            _macroUIState.value = _macroUIState.value.copy(
                recordKeyLinearList = recordList,
                macroData = replacedMacroData,
                selectedProfile = marcoProfile
            )
        }
    }

    fun adjustMacroStepDuration(value: Long, stepIndex: Int) {
        viewModelScope.launch {
            // value is added to the step's current duration and may be negative, e.g. a 300 ms
            // step adjusted by -50 becomes 250 ms; an out-of-range index yields null, and
            // updateMacroStepDuration then returns without change.
            val currentDuration = _macroUIState.value.recordingKeyList.getOrNull(stepIndex)?.duration
            updateMacroStepDuration(stepIndex, currentDuration?.plus(value))
        }
    }

    fun setMacroStepDuration(duration: Long, stepIndex: Int) {
        viewModelScope.launch {
            // Clamped like every other duration edit in updateMacroStepDuration.
            updateMacroStepDuration(stepIndex, duration)
        }
    }

    fun setMacroIntervalDuration(duration: Long, afterStepIndex: Int?) {
        viewModelScope.launch {
            val state = _macroUIState.value
            val recordingList = state.recordingKeyList.toMutableList()
            // The pause after step afterStepIndex lives at the next position, and null targets the
            // very start. Example: null gives 0, 2 gives 3, and any value past the end is clamped
            // to the list size.
            val targetIndex = ((afterStepIndex ?: -1) + 1).coerceIn(0, recordingList.size)
            val emptyStepIndexes = mutableListOf<Int>()
            var cursor = targetIndex
            // Collects the run of consecutive key-less steps starting there; together they form
            // the pause being edited.
            while (cursor < recordingList.size && recordingList[cursor].displayKeyStateList.isEmpty()) {
                emptyStepIndexes += cursor
                cursor++
            }

            // Durations are clamped to 0..60000 ms, and zero removes the whole run.
            val requestedDuration = duration.coerceIn(0, 60_000)
            if (requestedDuration <= 0) {
                // Removal goes from the highest index down, so earlier indexes stay valid.
                emptyStepIndexes.asReversed().forEach { recordingList.removeAt(it) }
            } else {
                // A positive duration reuses the first empty step and removes the rest of the run,
                // or inserts a new empty step when none exists. Example: [K0, E1, E2, K3] with
                // afterStepIndex 0 and 300 ms gives [K0, E1 (300 ms), K3]; with 0 ms it gives [K0,
                // K3].
                val primaryEmptyIndex = emptyStepIndexes.firstOrNull()
                if (primaryEmptyIndex == null) {
                    // Inserting is subject to the step limit; when refused, canAppendMacroStep has
                    // already raised isMaximumStepReached.
                    if (!canAppendMacroStep(recordingList.size, state)) return@launch

                    // 没有空步骤时插入新的空步骤。
                    recordingList.add(
                        targetIndex,
                        MacroStepInfo(keyStateList = emptyList(), timestamp = 0, duration = requestedDuration)
                    )
                } else {
                    recordingList[primaryEmptyIndex] = recordingList[primaryEmptyIndex].copy(
                        timestamp = 0,
                        duration = requestedDuration
                    )
                    emptyStepIndexes.drop(1).asReversed().forEach { recordingList.removeAt(it) }
                }
            }

            commitMacroRecordingList(recordingList)
        }
    }

    fun insertManualMacroStep(
        keyStateList: List<Pair<GamepadKey, MacroKeyState>>,
        afterStepIndex: Int?

    ) {
        viewModelScope.launch {

            // Only supported keys that are held are kept, one entry per key with the first
            // occurrence winning, e.g. [(A, pressed), (A, another state), (B, released)] gives
            // [(A, pressed)].
            val currentState = _macroUIState.value
            // 处理录制数据

            val filteredKeyList = keyStateList.filter { (key, keyState) ->
                key in currentState.supportKeyList &&
                        !keyState.isReleased
            }.distinctBy { it.first }

            val recordingList = currentState.recordingKeyList.toMutableList()

            // The limit is checked against the size before inserting, so a list one below the
            // limit still accepts a step.
            if (!canAppendMacroStep(recordingList.size, currentState)) {
                return@launch
            }

            // Same position rule as setMacroIntervalDuration: null inserts at the start, otherwise
            // right after afterStepIndex, clamped to the list size.
            val insertIndex = ((afterStepIndex ?: -1) + 1).coerceIn(0, recordingList.size)
            // A step with keys gets 200 ms and an empty one 0 ms; both can be changed later
            // through the duration setters.
            val recordInterval = if (filteredKeyList.isEmpty()) 0L else 200L
            recordingList.add(
                insertIndex,
                MacroStepInfo(
                    filteredKeyList,
                    0L,
                    recordInterval
                )
            )

            commitMacroRecordingList(recordingList)
        }
    }

    fun deleteMacroStep(stepIndex: Int) {
        viewModelScope.launch {
            val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
            // When removeStepWithItsPauses reports false, the state is left untouched.
            if (!recordingList.removeStepWithItsPauses(stepIndex)) return@launch

            commitMacroRecordingList(recordingList)
        }
    }

    fun clearMacroRecordingDraft() {
        viewModelScope.launch {
            // Empties both the step list and its display rows and clears isMaximumStepReached.
            commitMacroRecordingList(emptyList())
        }
    }

    fun updateMacroRecordState(isRecording: Boolean) {
        viewModelScope.launch {
            _macroUIState.value = _macroUIState.value.copy(isRecording = isRecording)
            // Starting a recording clears the draft step list and its display list; stopping fills
            // in the last step's duration from the time since its timestamp.
            if (isRecording) {
                _macroUIState.value = _macroUIState.value.copy(
                    recordingKeyList = emptyList(),
                    recordKeyLinearList = emptyList()
                )
            } else {
                updateLastKeyDuration()
            }
        }
    }

    fun prepareRecordData() {
        viewModelScope.launch {
            // The editable step list is rebuilt from the current macroData, so recording or
            // editing starts from what that data holds.
            _macroUIState.value = _macroUIState.value.copy(
                recordingKeyList = convertMacroDataToRecordingList(
                    _macroUIState.value.macroData,
                    _macroUIState.value.supportKeyList
                ),
                recordKeyLinearList = _macroUIState.value.recordKeyLinearList
            )
        }
    }

    fun cancelMacroRecording() {
        viewModelScope.launch {
            // Drops the draft and rebuilds the display list from macroData, or empties it when
            // there is none.
            _macroUIState.value = _macroUIState.value.copy(
                isRecording = false,
                recordingKeyList = emptyList(),
                recordKeyLinearList = _macroUIState.value.macroData?.let { convertMacroDataToRecordList(it, _macroUIState.value.supportKeyList) } ?: emptyList()
            )
        }
    }

    fun updateMacroData() {
        viewModelScope.launch {
            // Returns early when the selected segment has no slot.
            val macroIndex = _macroUIState.value.macroKeyIndexes
                .getOrNull(_macroUIState.value.selectedSegmentIndex)
                ?.second ?: return@launch
            // Converts the edited steps to device form, which may append a release step and clamps
            // durations; the display list is then rebuilt from that result, so it shows what will
            // be written.
            val finalMacroData = convertRecordListToMacroData(
                _macroUIState.value.recordingKeyList,
                _macroUIState.value.supportKeyList,
                macroIndex
            )
            val finalMacroRecordLinearList = convertMacroDataToRecordList(
                finalMacroData,
                _macroUIState.value.supportKeyList
            )
            _macroUIState.value = _macroUIState.value.copy(
                recordKeyLinearList = finalMacroRecordLinearList,
                macroData = finalMacroData
            )
        }
    }

    fun updateMacroLoopState(value: Boolean, loopInterval: Int) {
        viewModelScope.launch {
            // Turning the loop off stores 0; turning it on stores loopInterval, or 5 when it is 0
            // or negative.
            _macroUIState.value = _macroUIState.value.copy(
                macroData = _macroUIState.value.macroData?.copy(
                    cycleTime = if (!value) 0 else loopInterval.takeIf { it > 0 }
                        ?: 5
                )
            )
        }
    }

    fun readCurrentMacroProfile() {
        viewModelScope.launch {
            val profiles = macroProfileDao.getAll()
            // The first stored profile whose steps equal the current macro steps is selected; if
            // none matches, the selection is cleared.
            val currentProfile = profiles.filter { it.macroSteps == _macroUIState.value.macroData?.macroData }
            _macroUIState.value = _macroUIState.value.copy(selectedProfile = currentProfile.firstOrNull())
            Log.i("GamepadSettingsViewModel", "readCurrentMacroProfile currentProfile: $profiles")
        }

    }

    fun applyMacroSettings(){
        // Not cancelled with the view model: GamepadMainScreen's onDispose applies as the screen leaves, and the
        // screen's entry clears the view model while the stored profile is still being updated.
        viewModelScope.launch(NonCancellable) {
            // Any earlier limit warning is cleared before the checks below.
            _macroUIState.update {
                it.copy(
                    isMaximumStepReached = false
                )
            }
            // The limit is the maximumSteps entry at the selected slot's index, index 0 when the
            // selected segment has no slot, and 42 when the list has no such entry. Example:
            // maximumSteps [30, 60] with slot 1 selected gives 60.
            val maxSteps = _macroUIState.value.maximumSteps.getOrNull(_macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)?.second ?: 0)?:42
            // Too many steps invokes onMacroStepTooLong and stops before the profile update and
            // the device write.
            if ((_macroUIState.value.macroData?.stepNumber?:0) > maxSteps) {
                _macroUIState.value.onMacroStepTooLong?.invoke()
                return@launch
            }
            _macroUIState.value.selectedProfile?.let {
                // The selected profile in the database gets the current steps before the device
                // write, so readCurrentMacroProfile still matches it afterwards.
                macroProfileDao.update(it.copy(macroSteps = _macroUIState.value.macroData?.macroData ?: listOf()))
            }
            // A null macroData skips the write, but the re-read below still runs.
            _macroUIState.value.macroData?.let {
                BleUtils.getInstance()
                    .writeDeviceMacroData(
                        Json.encodeToString(MacroData.serializer(), it)
                    )
            }
            _macroUIState.update {
                it.copy(
                    macroData = it.macroData?.copy()
                )
            }
            // Re-reads the slot from the device in a separate coroutine, which resets
            // originalMacroData and the display list to what the device now reports.
            updateMacroSelectIndex(_macroUIState.value.selectedSegmentIndex)
        }
    }

    fun resetMacroSettings(){
        // Returns without change when no slot is selected; otherwise the slot index is taken from
        // macroKeyIndexes.
        val macroKeyIndex = if (_macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)?.second == null) {
            return
        }else{
            _macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)?.second!!
        }
        // An empty macro with stepNumber 0 for that slot replaces the draft, and the step list and
        // display list are emptied before applyMacroSettings writes it.
        val resetData =  MacroData(macroIndex = macroKeyIndex, stepNumber = 0)
        _macroUIState.value = _macroUIState.value.copy(
            macroData = resetData,
            recordingKeyList = listOf(),
            recordKeyLinearList = listOf(),
        )
        applyMacroSettings()
    }

    private fun updateMacroStepDuration(stepId: Int, newDuration: Long?) {
        val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
        val targetIndex = recordingList.getOrNull(stepId) ?: return
        // Steps that show keys keep at least 20 ms, pauses may be 0, and every value is capped at
        // 60000 ms, e.g. a keyed step set to 5 ms becomes 20 and a pause set to 70000 ms becomes
        // 60000. A null duration keeps the current one but still applies the clamp.
        val minimumDuration = if (targetIndex.displayKeyStateList.isEmpty()) 0 else 20
        val maximumDuration = 60000L

        // The timestamp is reset to 0 along with the new duration.
        recordingList[stepId] = targetIndex.copy(
            timestamp = 0L,
            duration = (newDuration ?: targetIndex.duration).coerceIn(minimumDuration.toLong(), maximumDuration)
        )
        commitMacroRecordingList(recordingList)
    }

    private fun canAppendMacroStep(currentStepCount: Int, state: MacroSettingState): Boolean {
        val maxSteps = state.maximumSteps.getOrNull(state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.second ?: 0) ?: 42
        // Allowed while the count is below the slot's limit, found as in applyMacroSettings; a
        // refusal raises isMaximumStepReached, which the next commitMacroRecordingList clears.
        val canAppend = currentStepCount < maxSteps
        if (!canAppend) {
            _macroUIState.update { it.copy(isMaximumStepReached = true) }
        }
        return canAppend
    }

    private fun commitMacroRecordingList(recordingList: List<MacroStepInfo>) {
        // Keeps the step list and its display rows consistent with each other; the manual step
        // edits all commit through here.
        _macroUIState.update {
            it.copy(
                recordingKeyList = recordingList,
                recordKeyLinearList = recordingList.toMacroRecordLinearList(),
                isMaximumStepReached = false
            )
        }
    }

    private fun List<MacroStepInfo>.toMacroRecordLinearList(): List<MacroRecordLinearData> {
        val displayMacroRecordLinearList = mutableListOf<MacroRecordLinearData>()
        // One display row per displayed key, each tagged with its step's position; pauses produce
        // no rows. Example: step 0 shows A and B, step 1 is a pause, step 2 shows C, giving rows
        // A/0, B/0 and C/2.
        forEachIndexed { stepId, stepInfo ->
            stepInfo.displayKeyStateList.forEach { keyAction ->
                displayMacroRecordLinearList.add(
                    MacroRecordLinearData(
                        keyAction.first,
                        keyAction.second,
                        stepInfo.timestamp,
                        stepInfo.duration,
                        stepId
                    )
                )
            }
        }
        return displayMacroRecordLinearList
    }

    private fun convertMacroDataToRecordingList(
        macroData: MacroData?,
        supportKeyList: List<GamepadKey>
    ): List<MacroStepInfo> {
        val steps = mutableListOf<MacroStepInfo>()
        var lastStepState: List<Pair<GamepadKey, MacroKeyState>> = emptyList()

        // Keys and values are matched by position in supportKeyList, and zip drops surplus entries
        // on either side. L3D and R3D values decode as joystick states, all others as button
        // states.
        macroData?.macroData?.forEach { macroStep ->
            val currentStepState = supportKeyList
                .zip(macroStep.stepStateList)
                .map { (key, stateValue) ->
                    key to if (key == GamepadKey.L3D || key == GamepadKey.R3D) {
                        MacroKeyState.Joystick(JoystickState.fromInt(stateValue))
                    } else {
                        MacroKeyState.Normal(GamepadKeyState.fromInt(stateValue))
                    }
                }

            // Keys that are newly pressed or changed state since the previous step
            val previousPressedKeys = lastStepState.filterNot { it.second.isReleased }
            // Shown keys are those newly pressed, or held with a changed state, since the previous
            // step.
            val displayKeyStateList = currentStepState.filter { (key, state) ->
                !state.isReleased && previousPressedKeys.none { it.first == key } ||
                    (!state.isReleased && previousPressedKeys.any { it.first == key && it.second != state })
            }
            val hasReleaseEvent = currentStepState.any { (key, state) ->
                state.isReleased && previousPressedKeys.any { it.first == key }
            }

            val currentPressedKeys = currentStepState
                .filterNot { (_, state) -> state.isReleased }
            // A step shows all currently held keys if any key was newly shown or released, and
            // nothing otherwise. Example: step 1 presses A and B and shows [A, B]; step 2 holds
            // both and shows nothing; step 3 releases B and shows [A]; step 4 releases A, so
            // nothing is held or shown.
            val normalizedDisplayKeyStateList =
                if (currentPressedKeys.isNotEmpty() && (displayKeyStateList.isNotEmpty() || hasReleaseEvent)) {
                    currentPressedKeys
                } else {
                    emptyList()
                }

            // keyStateList always holds every held key, while displayKeyStateList may be empty;
            // toMacroRecordLinearList and withTerminalReleaseStep look only at the latter.
            steps += MacroStepInfo(
                currentPressedKeys,
                0L,
                duration = macroStep.stepTime.toLong(),
                displayKeyStateList = normalizedDisplayKeyStateList
            )
            lastStepState = currentStepState.map { (key, state) -> key to state }
        }

        return steps
    }

    /** 解析 macroData 数据
     * 依据 supportKeyList 长度，中, 位置一一对应 index = key
     * */
    private fun convertMacroDataToRecordList(
        macroData: MacroData,
        supportKeyList: List<GamepadKey>
    ): List<MacroRecordLinearData> {

        // Yields display rows only, numbered by device step. A key gets a row when it is newly
        // pressed, or was pressed in the previous step and now has another state, release
        // included; a key held unchanged or staying released adds nothing.
        val result =
            mutableListOf<MacroRecordLinearData>()
        var previousKeys = emptyList<Pair<GamepadKey, MacroKeyState>>()

        macroData.macroData.forEachIndexed { index, step ->
            val keyStateList = supportKeyList.zip(step.stepStateList).map { (key, value) ->
                if (key == GamepadKey.L3D || key == GamepadKey.R3D) {
                    return@map MacroRecordLinearData(
                        key = key,
                        stepIndex = index,
                        state =
                            MacroKeyState.Joystick(JoystickState.fromInt(value)),
                        timestamp = 0L,
                        duration = step.stepTime
                    )
                } else {
                    return@map MacroRecordLinearData(
                        key = key,
                        stepIndex = index,
                        state = MacroKeyState.Normal(GamepadKeyState.fromInt(value)),
                        timestamp = 0L,
                        duration = step.stepTime
                    )
                }
            }
            val activeMap = previousKeys.filter { (_, state) -> state.isReleased == false }

            // Example: step 0 presses A (row A pressed at 0), step 1 keeps A (no row), step 2
            // releases A (row A released at 2), step 3 leaves A released (no row).
            val newStates = keyStateList.filter { (key, state) ->
                val newlyPressed =
                    !state.isReleased && activeMap.none { it.first == key }
                val remappedKey =
                    activeMap.any { it.first == key && it.second != state }
                newlyPressed || remappedKey
            }

            result.addAll(newStates)
            previousKeys = keyStateList.map { it.key to it.state }
        }
        Log.i("MacroSettingState", "convertMacroDataToRecordList: $result")
        return result
    }

    private fun convertRecordListToMacroData(
        recordList: List<MacroStepInfo>,
        supportKeyList: List<GamepadKey>,
        macroIndex: Int,
    ): MacroData {
        // A release step is appended when the last step shows keys, so the written data then ends
        // with a step whose key states are all 0.
        val stepsWithTerminalRelease = recordList.withTerminalReleaseStep().toMutableList()

        // 每步时长限制在 60000 毫秒以内，有按键的步骤至少 20 毫秒
        for (index in stepsWithTerminalRelease.indices) {
            val originalDuration = stepsWithTerminalRelease[index].duration
            val minDuration = if (stepsWithTerminalRelease[index].displayKeyStateList.isEmpty()) 0L else 20L
            // minOf caps first and coerceAtLeast then raises, e.g. 70000 ms becomes 60000, and a
            // keyed 5 ms step becomes 20.
            val newDuration = minOf(60000L, originalDuration).coerceAtLeast(minDuration)
            stepsWithTerminalRelease[index] = MacroStepInfo(
                keyStateList = stepsWithTerminalRelease[index].keyStateList,
                timestamp = 0L,
                duration = newDuration,
                displayKeyStateList = stepsWithTerminalRelease[index].displayKeyStateList,
            )
        }
        val stepList: List<MacroStep> = stepsWithTerminalRelease.map { step ->
            val keyStateArray = IntArray(supportKeyList.size) { 0 }
            step.keyStateList.forEach { (key, state) ->
                val index = supportKeyList.lastIndexOf(key)
                if (index != -1) {
                    keyStateArray[index] = state.rawValue
                }
            }
            return@map MacroStep(
                stepStateList = keyStateArray.toList(),
                stepTime = step.duration,
            )
        }
        // stepNumber counts the encoded steps, including any appended release step.
        return MacroData(
            macroData = stepList,
            macroIndex = macroIndex,
            stepNumber = stepList.size,
        )
    }

    private fun List<MacroStepInfo>.withTerminalReleaseStep(): List<MacroStepInfo> {
        // An empty list, or one ending in a pause, is returned unchanged; only a last step that
        // shows keys gets a key-less, zero-duration step after it.
        if (this.lastOrNull()?.displayKeyStateList?.isEmpty() != false) return this

        return this + MacroStepInfo(
            keyStateList = emptyList(),
            timestamp = 0L,
            duration = 0L,
            displayKeyStateList = emptyList(),
        )
    }

    private fun updateLastKeyDuration() {
        // Called when recording stops: the last step's duration becomes the time since its
        // timestamp, rounded down to 5 ms, e.g. 1233 ms becomes 1230 ms. Does nothing when no step
        // was recorded.
        val currentState = _macroUIState.value
        val updatedKeyList = currentState.recordingKeyList.toMutableList()
        var updatedKeyLinearList = currentState.recordingKeyLinearList
            .toMutableList()
        val currentTimestamp = System.currentTimeMillis()

        val lastKeyInfo = updatedKeyList.lastOrNull()
        val duration = lastKeyInfo?.timestamp?.let { lastTimestamp ->
            val duration = currentTimestamp - lastTimestamp
            (duration / 5L) * 5L // 向下取整到 5 毫秒的间隔
        } ?: return

        // 更新 recordingKeyList
        val updatedLastKeyInfo = updatedKeyList.lastOrNull()?.copy(
            duration = duration
        )
        // The display rows of that last step get the same duration below, so both lists agree.
        updatedKeyList[updatedKeyList.size - 1] = updatedLastKeyInfo ?: return

        // 更新 recordingKeyLinearList
        updatedKeyLinearList = updatedKeyLinearList.map { linearData ->
            if (linearData.stepIndex == updatedKeyList.size - 1) {
                linearData.copy(
                    duration = duration
                )
            } else {
                linearData
            }
        }.toMutableList()

        // 只更新 UI 状态
        _macroUIState.update { it.copy(
            recordingKeyList = updatedKeyList,
            recordingKeyLinearList = updatedKeyLinearList
        ) }
    }

    private fun parseKeyListIntoRecordList(keyList: List<GamepadKeyInfo>) {
        // Turns one live key report into a new recording step, after filtering out keys the macro
        // cannot hold and repeated trigger or stick states.
        val currentState = _macroUIState.value
        val updatedRecordingKeyList = currentState.recordingKeyList.toMutableList()
        var updatedRecordingKeyLinearList =
            currentState.recordingKeyLinearList.toMutableList()
        val lastKeyList = updatedRecordingKeyList.lastOrNull()?.keyStateList ?: emptyList()
        // The previous step's L2, R2, L3D and R3D states; a report that repeats one of them, or
        // releases one the previous step did not list, is filtered out below.
        val lastLeftTriggerState = lastKeyList.lastOrNull { it.first == GamepadKey.L2 }?.second
        val lastRightTriggerState = lastKeyList.lastOrNull { it.first == GamepadKey.R2 }?.second
        val lastLeftJoystickState = lastKeyList.lastOrNull { it.first == GamepadKey.L3D }?.second
        val lastRightJoystickState = lastKeyList.lastOrNull { it.first == GamepadKey.R3D }?.second
        val newKeyList =
            GamepadKeyParser.parseMacroKeyState(keyList)
                .filter { (key, state) ->
                    // 排除支持的按键列表中不存在的按键
                    if (currentState.supportKeyList.contains(key) == false) {
                        return@filter false
                    }

                    // 处理左扳机（L2）重复松开的情况
                    if (key == GamepadKey.L2) {
                        if (state.isReleased && lastLeftTriggerState == null) return@filter false
                        if (lastLeftTriggerState == state) {
                            return@filter false
                        }
                    }

                    // 处理右扳机（R2）重复松开的情况
                    if (key == GamepadKey.R2) {
                        if (state.isReleased && lastRightTriggerState == null) return@filter false
                        if (lastRightTriggerState == state) {
                            return@filter false
                        }
                    }

                    // 处理左摇杆（L3D）重复松开的情况
                    if (key == GamepadKey.L3D) {
                        if (state.isReleased && lastLeftJoystickState == null) return@filter false
                        if (lastLeftJoystickState == state) return@filter false
                    }

                    // 处理右摇杆（R3D）重复松开的情况
                    if (key == GamepadKey.R3D) {
                        if (state.isReleased && lastRightJoystickState == null) return@filter false
                        if (lastRightJoystickState == state) return@filter false
                    }

                    true
                }
        // Keys this report releases; they are excluded from the carry-over below even if the
        // previous step held them.
        val freshNewKeyList = newKeyList
            .filter { it -> it.second.isReleased }
            .map { it.first }
        // A report with nothing left after filtering adds no step and leaves the previous step's
        // duration open.
        if (newKeyList.isEmpty()) return
        val new1 = newKeyList.map {
            it.first
        }.toMutableList()
        // Keys held in the previous step that this report does not mention are carried over as
        // still held.
        val getBack = updatedRecordingKeyList.lastOrNull()?.keyStateList?.filter { pair ->
            !new1.contains(pair.first) && !pair.second.isReleased
                    && !freshNewKeyList.contains(pair.first)
        }
        Log.i("GamepadSettingsViewModel", "notReleasedKeyList: $getBack")

        val pressedKeyList = newKeyList.filter { (_, state) ->
            !state.isReleased
        }
        val allKeyList = pressedKeyList
            .toMutableList()

        getBack?.let {
            allKeyList.addAll(it)
        }
        // All held keys are shown when this report presses or releases something. Example:
        // previous step [A] and a report pressing B give step [B, A], shown; previous [A, B] and a
        // report releasing B give [A], shown; previous [A] and a report releasing A give an empty
        // step.
        val displayKeyList = allKeyList
            .takeIf { it.isNotEmpty() && (pressedKeyList.isNotEmpty() || freshNewKeyList.isNotEmpty()) }
            ?: emptyList()

        if (newKeyList.isNotEmpty()) {
            // 更新上一个 KeyInfo 的 duration
            val currentTimestamp = System.currentTimeMillis()

            val lastKeyInfo = updatedRecordingKeyList.lastOrNull()
            // The previous step's duration is the time since its timestamp, rounded down to 5 ms;
            // the first step of a recording has no previous step and skips this.
            val duration = lastKeyInfo?.timestamp?.let { lastTimestamp ->
                val duration = currentTimestamp - lastTimestamp
                (duration / 5L) * 5L // 向下取整到 5 毫秒的间隔
            }

            // 更新 recordingKeyList
            if (duration != null) {
                val updatedLastKeyInfo = updatedRecordingKeyList.lastOrNull()?.copy(
                    duration = duration
                )
                if (updatedLastKeyInfo != null) {
                    updatedRecordingKeyList[updatedRecordingKeyList.size - 1] = updatedLastKeyInfo
                }

                // 更新 recordingKeyLinearList
                updatedRecordingKeyLinearList = updatedRecordingKeyLinearList.map { linearData ->
                    if (linearData.stepIndex == updatedRecordingKeyList.size - 1) {
                        linearData.copy(
                            duration = duration
                        )
                    } else {
                        linearData
                    }
                }.toMutableList()
            }

            // Rows for the new step use the list size before adding it, which is the new step's
            // index.
            val recordLinearList = displayKeyList.map { (key, state) ->
                MacroRecordLinearData(
                    key = key,
                    stepIndex = updatedRecordingKeyList.size,
                    state = state,
                    timestamp = currentTimestamp,
                    duration = 0L
                )
            }
            updatedRecordingKeyLinearList.addAll(recordLinearList)

            // 更新录制列表
            val info = MacroStepInfo(allKeyList, currentTimestamp, 0, displayKeyList)
            updatedRecordingKeyList.add(info)

            val currentStep: Pair<MacroKeyType, Int>? =
                _macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)
            val selectedKeyCode: Int = currentStep?.second ?: 0
            val maxAllowedStepsForSelectedKey =
                currentState.maximumSteps.getOrNull(selectedKeyCode) ?: 42
            // The flag is raised once the list reaches the limit, e.g. the 42nd step with limit
            // 42, but the step is still stored.
            val stepLimitReached = updatedRecordingKeyList.size >= maxAllowedStepsForSelectedKey

            // 更新 UI 状态
            _macroUIState.update { currentState ->
                currentState.copy(
                    recordingKeyList = updatedRecordingKeyList,
                    recordingKeyLinearList = updatedRecordingKeyLinearList,
                    isMaximumStepReached = stepLimitReached
                )
            }
        }
    }

    override fun receiveDeviceCanChangedList(keyList: ArrayList<Int>?) {
        TODO("Not yet implemented")
    }

    override fun receiveDeviceBeforeKeyChangeList(keyList: ArrayList<Int>?) {
        // Codes with no GamepadKey are dropped and a null list becomes empty.
        val result = keyList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()
        // The slot is cleared before resuming: the resumed read may store the next read's continuation in it.
        readKeyListContinuation.also { readKeyListContinuation = null }?.resume(result)
        Log.i("GamepadSettingsViewModel", "receiveDeviceBeforeKeyChangeList: $keyList")
    }

    override fun receiveDeviceAfterKeyChangeList(keyList: ArrayList<Int>?) {

        val result = keyList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()
        // The slot is cleared before resuming: the resumed read may store the next read's continuation in it.
        readKeyListContinuation.also { readKeyListContinuation = null }?.resume(result)

        Log.i("GamepadSettingsViewModel", "receiveDeviceAfterKeyChangeList: $keyList")

    }

    override fun receiveDeviceRockerData(rockerData: String?) {
        // A reply with no read pending is only logged; any decode failure resumes the read with
        // null through runCatching.
        readJoystickDataContinuation?.resume(runCatching { Json.decodeFromString<JoystickData>(rockerData ?: "") }.getOrNull())
        readJoystickDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceRockerData: $rockerData")
    }

    override fun receiveDeviceTriggerData(triggerData: String?) {
        // Same pattern as the joystick read: resume only when a trigger read is pending, then
        // clear the slot. A payload that does not decode resumes it with null.
        readTriggerDataContinuation?.resume(runCatching { Json.decodeFromString<TriggerData>(triggerData ?: "") }.getOrNull())
        readTriggerDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceTriggerData: $triggerData")
    }

    override fun receiveDeviceMotorData(motorDataString: String?) {
        // Decoded before resuming; a failure gives null, as for the other settings reads.
        val motorData = runCatching { Json.decodeFromString<MotorData>(motorDataString ?: "") }.getOrNull()
        readMotorDataContinuation?.resume(motorData)
        readMotorDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceMotorData: $motorDataString")
    }

    override fun receiveDeviceLamplightData(lightDataString: String?) {
        Log.i("GamepadSettingsViewModel", "receiveDeviceLightDataString: $lightDataString")
        val lightData = runCatching { Json.decodeFromString<LampLightData>(lightDataString ?: "") }.getOrNull()
        readLightDataContinuation?.resume(lightData)
        readLightDataContinuation = null
    }

    override fun receiveDeviceSupportTurboList(turboList: ArrayList<Int>?, autoList: ArrayList<Int>?) {
        // Unknown codes are dropped from each list separately, and null lists become empty.
        val turboListGamepadKey = turboList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()
        val autoListGamepadKey = autoList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()

        readTurboSupportKeyDataContinuation?.resume(Pair(turboListGamepadKey, autoListGamepadKey))
        readTurboSupportKeyDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceSupportTurboList: $turboList")
    }

    override fun receiveDeviceTurboData(turboStateList: ArrayList<Int>?,
        autoStateList: ArrayList<Int>?,
        turboSpeed: Int) {
        // Null lists become empty; the speed is passed on as received.
        readTurboKeyDataContinuation?.resume(Triple(turboStateList ?: emptyList(),
                                                    autoStateList ?: emptyList(),
                                                    turboSpeed))
        readTurboKeyDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceTurboData: $turboStateList")
    }

    override fun receiveDeviceSupportMacroList(keyList: ArrayList<Int>?) {
        Log.i("GamepadSettingsViewModel", "receiveDeviceSupportMacroList: $keyList")
        // Unknown codes are dropped; the resulting order becomes the column order of every macro
        // step.
        val macroListGamepadKey = keyList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()

        readMacroSupportKeyListContinuation?.resume(macroListGamepadKey)
        readMacroSupportKeyListContinuation = null
    }

    override fun receiveDeviceMacroData(macroDataString: String?) {
        Log.i("GamepadSettingsViewModel","receiveDeviceMacroDataString: $macroDataString")
        try {
            // A decode failure resumes the pending readMacroData with the exception rather than
            // null, so the read throws in its caller's coroutine.
            val macroData = Json.decodeFromString<MacroData>(macroDataString ?: "")
            readMacroDataContinuation?.resume(macroData)
            readMacroDataContinuation = null
            Log.i("GamepadSettingsViewModel", "receiveDeviceMacroData: $macroData")
        } catch (e: Exception) {
            Log.e("GamepadSettingsViewModel", "Failed to decode macro data: $macroDataString", e)
            // 在解析失败时释放协程挂起
            readMacroDataContinuation?.resumeWithException(e)
            readMacroDataContinuation = null
        }
    }

    /**
     * Write acknowledgements are only logged; the apply methods update their original copies
     * without waiting for them.
     */
    override fun writeDeviceFunctionDataSuccess(functionType: Int) {
        Log.i("GamepadSettingsViewModel", "writeDeviceFunctionDataSuccess: $functionType")
    }

    override fun receiveCKDeviceIssuedKey(list: ArrayList<Int>?) {
        // 此函数会被多次调用，识别到的LT和RT的数值，以及摇杆状态会在这里更新
        list?.let {
            // Each report is parsed once and used twice: as a recording step while isRecording is
            // set, and for the live joystick and trigger previews.
            val parsedGamepadKeyList = GamepadKeyParser.parseGamepadKeyList(it)
            if(_macroUIState.value.isRecording) {
                parseKeyListIntoRecordList(parsedGamepadKeyList)
            }
            parsedGamepadKeyList.forEach { keyInfo ->
                when(keyInfo) {
                    is GamepadKeyInfo.Joystick -> {
                        // L3D fills the first element of joystickValue and R3D the second; the
                        // other element keeps its value.
                        _joystickUIState.update { currentState ->
                            currentState.copy(
                                joystickValue = currentState.joystickValue.copy(
                                    first = if (keyInfo.key == GamepadKey.L3D) keyInfo.correctPointValue
                                    else currentState.joystickValue.first,
                                    second = if (keyInfo.key == GamepadKey.R3D) keyInfo.correctPointValue
                                    else currentState.joystickValue.second
                                )
                            )
                        }
                    }
                    is GamepadKeyInfo.Trigger -> {
                        // L2 fills the first element of triggerValue and R2 the second; the other
                        // element keeps its value.
                        _triggerUIState.update { currentState ->
                            currentState.copy(
                                triggerValue = currentState.triggerValue.copy(
                                    first = if(keyInfo.key == GamepadKey.L2) keyInfo.correctValue
                                    else currentState.triggerValue.first,
                                    second = if(keyInfo.key == GamepadKey.R2) keyInfo.correctValue
                                    else currentState.triggerValue.second
                                )
                            )
                        }
                    }

                    // 按键不影响摇杆和扳机状态
                    is GamepadKeyInfo.Normal -> {
                    }
                }
            }
        }
    }
}
