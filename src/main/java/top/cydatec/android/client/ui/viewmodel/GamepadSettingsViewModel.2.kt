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

// Holds the UI state of the gamepad settings screens (keys, joystick, trigger, turbo, light, motor, macro).
@HiltViewModel
class GamepadSettingsViewModel @Inject constructor(
    private val productRepository: ProductRepository,
    private val macroProfileDao: MacroProfileDao
) : ViewModel(), OnReadDataListener, OnWriteDataListener, OnButtonStatusListener {
    /**
     * Each slot is typed to one kind of read, so a single field can hold only one waiting
     * coroutine of that kind at a time.
     */
    private var readKeyListContinuation: CancellableContinuation<List<GamepadKey>>? = null
    private var readTurboKeyDataContinuation: CancellableContinuation<Triple<List<Int>, List<Int>, Int>>? = null
    private var readTurboSupportKeyDataContinuation: CancellableContinuation<Pair<List<GamepadKey>, List<GamepadKey>>>? =
        null
    private var readLightDataContinuation: CancellableContinuation<LampLightData?>? = null
    private var readMotorDataContinuation: CancellableContinuation<MotorData?>? = null
    private var readTriggerDataContinuation: CancellableContinuation<TriggerData?>? = null
    private var readJoystickDataContinuation: CancellableContinuation<JoystickData?>? = null
    private var readMacroSupportKeyListContinuation: CancellableContinuation<List<GamepadKey>?>? =
        null
    private var readMacroDataContinuation: CancellableContinuation<MacroData>? = null

    private val _keyUIState = MutableStateFlow(KeySettingState())
    val keyUIState: StateFlow<KeySettingState> = _keyUIState.asStateFlow()
    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    val joystickUIState: StateFlow<JoystickSettingState> = _joystickUIState.asStateFlow()
    private val _triggerUIState = MutableStateFlow(TriggerSettingState())
    val triggerUIState: StateFlow<TriggerSettingState> = _triggerUIState.asStateFlow()
    private val _turboUIState = MutableStateFlow(KeyTurboSettingState())
    val turboUIState: StateFlow<KeyTurboSettingState> = _turboUIState.asStateFlow()
    private val _lightUIState = MutableStateFlow(LightSettingState())
    val lightUIState: StateFlow<LightSettingState> = _lightUIState.asStateFlow()
    private val _otherUIState = MutableStateFlow(OtherSettingState())
    val otherUIState: StateFlow<OtherSettingState> = _otherUIState.asStateFlow()
    private val _macroUIState = MutableStateFlow(MacroSettingState())
    val macroUIState: StateFlow<MacroSettingState> = _macroUIState.asStateFlow()

    /**
     * 加载前端设置显示数据
     */
    init {
        // Both listeners are registered before any coroutine below starts a read, so this instance
        // is already the target when replies arrive.
        ListenerManager.getInstance().setOnChangeKeyReadDataListener(this)
        ListenerManager.getInstance().setOnChangeKeyWriteDataListener(this)
        // 初始化按键配置界面数据
        viewModelScope.launch {
            // 获取设备按键改变列表
            val keyChangeList = getKeyChangeList()
            // Origin and ready-to-write start from the same list; origin stays the baseline while
            // edits go to the ready-to-write copy.
            _keyUIState.update {
                it.copy(
                    originKeyInfoList = keyChangeList,
                    readyToWriteKeyInfoList = keyChangeList
                )
            }
            // 读取宏步骤长度
            readMacroStepList()

            // With no device info, layer positions and the stick and trigger center points keep
            // their default values.
            CommonBluetoothManager.deviceInfoState.value?.let { deviceInfo ->
                val layerPositions = productRepository.getGamepadKeyLayerPosition(deviceInfo)
                val deviceFeatures = BleManager.deviceFeatures
                // When feature flags are missing, both sticks are treated as present.
                val isHasLeftStick = deviceFeatures?.isHasLeftRock ?: true
                val isHasRightStick = deviceFeatures?.isHasRightRock ?: true
                //更新KeyboardLayer的正面键盘内容
                _keyUIState.update { it.copy(layerPositions = layerPositions) }
                // 更新连发设置界面数据
                _turboUIState.update { it.copy(layerPositions = layerPositions) }
                // 更新宏编辑界面数据
                _macroUIState.update { it.copy(layerPositions = layerPositions) }
                //获取手柄摇杆中心点并更新摇杆中心点
                try {
                    // A FRONT layer without L3 (or R3 below) falls back to Offset.Zero instead of
                    // failing.
                    val lJoyStickCenterPoint =
                        layerPositions[GamepadKeySide.FRONT]?.find { it.key == GamepadKey.L3 }?.centerPoint
                            ?: Offset.Zero
                    val rJoyStickCenterPoint =
                        layerPositions[GamepadKeySide.FRONT]?.find { it.key == GamepadKey.R3 }?.centerPoint
                            ?: Offset.Zero
                    // The select index is checked on the copied state, so the check sees the new
                    // stick flags rather than the old ones.
                    _joystickUIState.update {
                        it.copy(
                            isHasLeftRock = isHasLeftStick,
                            isHasRightRock = isHasRightStick,
                            joystickCenterPoint = Pair(lJoyStickCenterPoint, rJoyStickCenterPoint)
                        ).let { state ->
                            state.copy(
                                joystickSelectIndex = state.validJoystickSelectIndex(
                                    joystickSelectIndex = state.joystickSelectIndex
                                )
                            )
                        }
                    }

                    //获取手柄扳机中心点并更新扳机中心点
                    val lTriggerCenterPoint =
                        layerPositions[GamepadKeySide.TOP]?.find { it.key == GamepadKey.L2 }?.centerPoint
                            ?: Offset.Zero
                    val rTriggerCenterPoint =
                        layerPositions[GamepadKeySide.TOP]?.find { it.key == GamepadKey.R2 }?.centerPoint
                            ?: Offset.Zero
                    _triggerUIState.update {
                        it.copy(
                            triggerCenterPoint = Pair(lTriggerCenterPoint, rTriggerCenterPoint)
                        )
                    }
                } catch (e: Exception) {
                    // A failure here is only logged, and the joystick and trigger states keep
                    // whatever they held before.
                    Log.i("GamepadSettingsViewModel", "e: $e")
                }
            }
            // 响应改键界面UI状态改变
            _keyUIState.collect { keyUIState ->
                if (!keyUIState.isLoading) {
                    // 执行更新按键配置操作
                    updateDeviceKeyChangeList(keyInfoList = keyUIState.readyToWriteKeyInfoList)
                }
            }
        }
        // 初始化摇杆界面数据
        viewModelScope.launch {
            // The launches run concurrently, so the center points and stick flags copied from the
            // current state may still be defaults if the first coroutine has not set them yet.
            val joystickSetting = readJoystickData()
            val currentState = _joystickUIState.value
            // A null reading leaves the state untouched. The index is validated again after the
            // merge because the converted state replaces every field it carries.
            joystickSetting?.convertToJoystickSettingState()
                ?.copy(
                    joystickCenterPoint = currentState.joystickCenterPoint,
                    isHasLeftRock = currentState.isHasLeftRock,
                    isHasRightRock = currentState.isHasRightRock,
                    joystickSelectIndex = currentState.validJoystickSelectIndex(
                        joystickSelectIndex = currentState.joystickSelectIndex
                    )
                )
                ?.let { state ->
                    state.copy(joystickSelectIndex = state.validJoystickSelectIndex(joystickSelectIndex = state.joystickSelectIndex))
                }
                ?.let { _joystickUIState.value = it }
            // collect never returns. StateFlow emits its current value first, so one write follows
            // the load even with unchanged data unless isLoading is set. After that, every
            // distinct non-loading state is written.
            _joystickUIState.collect { state ->
                if (!state.isLoading) {
                    updateJoystick(
                        state = state,
                        isSyncBothSticks = state.isSyncBothSticks,
                        invisibleSide = state.getInvisibleSide()
                    )
                }
            }
        }
        // 初始化扳机界面数据
        viewModelScope.launch {
            val triggerSetting = readTriggerData()
            triggerSetting?.convertToTriggerSettingState()
                ?.copy(triggerCenterPoint = _triggerUIState.value.triggerCenterPoint)
                ?.let { _triggerUIState.value = it }
            // Same pattern as the joystick: each non-loading trigger state is written back
            // together with its invisible side.
            _triggerUIState.collect { state ->
                if (!state.isLoading) {
                    updateTrigger(
                        state = state,
                        invisibleSide = state.getInvisibleSide()
                    )
                }
            }
        }
        // 初始化连发界面数据
        viewModelScope.launch {
            val turboSetting = readTurboList()
            // The items are copied separately for each list, so editing an item in
            // readyToWriteKeyInfoList does not change originKeyInfoList. The second component is
            // shared between the two.
            _turboUIState.update {
                it.copy(
                    originKeyInfoList = Pair(
                        turboSetting.first.map { it.copy() },
                        turboSetting.second
                    ),
                    readyToWriteKeyInfoList = Pair(
                        turboSetting.first.map { it.copy() },
                        turboSetting.second
                    )
                )
            }
            _turboUIState.collect { state ->
                if (!state.isLoading) {
                    updateTurboList(state.readyToWriteKeyInfoList, state.getInvisibleSide())
                }
            }
        }
        // 初始化灯光界面数据
        viewModelScope.launch {
            val lightSetting = readLightData()
            // A null light reading is stored as-is in both current and origin.
            _lightUIState.update {
                it.copy(
                    currentLightData = lightSetting,
                    originLightData = lightSetting
                )
            }
            _lightUIState.collect { state ->
                if (!state.isLoading) {
                    updateLight(state)
                }
            }
        }
        // 初始化其他界面数据
        viewModelScope.launch {
            val motorSetting = readMotorData()
            _otherUIState.update {
                it.copy(
                    originMotorData = motorSetting,
                    readyToWriteMotorData = motorSetting
                )
            }
            _otherUIState.collect { state ->
                if (!state.isLoading) {
                    updateMotor(state)
                }
            }
        }
        // 初始化宏编辑界面数据
        viewModelScope.launch {
            //获取当前设备支持的宏组列表
            BleManager.deviceFeatures?.macroArray?.let { macroArray ->
                val deviceCurrentSupportMacroArray =
                    macroArray.toMutableList().apply { removeAt(0) }
                // Entry 0 is dropped, and each remaining byte equal to 1 marks a supported slot.
                // The index after the drop is used both as the MacroKeyType ordinal and as the
                // macro index. For example, [x, 1, 0, 1] becomes [1, 0, 1], giving (values()[0],
                // 0) and (values()[2], 2).
                val macroSupportList = mutableListOf<Pair<MacroKeyType, Int>>()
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
                // Only the first supported group is read at start. With no supported group, the
                // macro state keeps its defaults and no profile is read, although the support key
                // list was already requested.
                macroSupportList.firstOrNull()?.let { firstMacro ->
                    // 读取第一个可用宏组
                    val initialMacroData = readMacroData(macroIndex = firstMacro.second)
                    // 更新宏支持/未支持列表
                    _macroUIState.update { macroList ->
                        macroList.copy(
                            macroSupportList = macroSupportKeyList,
                            macroUnSupportList = convertMacroDataToRecordList(
                                macroData = initialMacroData,
                                supportKeyList = macroSupportKeyList
                            ),
                            deviceSupportMacro = macroSupportList,
                            originMacroData = initialMacroData.copy(),
                            readyToWriteMacroData = initialMacroData.copy()
                        )
                    }
                    // 读取当前宏配置
                    readCurrentMacroProfile()
                }
            }
            // 响应宏编辑界面UI状态改变
            _macroUIState.collect { macroSettingState ->
                if (!macroSettingState.isLoading) {
                    // This collector runs even when the device reports no macro array.
                    updateMacroData(macroSettingState)
                }
            }
        }
    }
}
