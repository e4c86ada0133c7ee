package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.kr.response.BurstSupportRsp
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import com.quavetro.platform.kr.response.TestModeEventRsp
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository

class GMGamepadSettingsViewModel @Inject constructor(
    private val productRepository: ProductRepository,
    private val macroProfileDao: MacroProfileDao,
    private val gMacroProfileRepository: GMacroProfileRepository
) : ViewModel() {

    companion object {
        private const val TAG = "GMGamepadSettingsViewModel"
        private const val DEFAULT_KEEP_TIME_LIMIT = 60000
        private const val DEFAULT_INTERVAL_TIME_LIMIT = 60000
        private const val DEFAULT_CYCLE_TIME_LIMIT = 20475
        private const val MACRO_STEP_LIMIT = 60
        private const val KEY_CROSS_VALUE = 208

        private const val TRIGGER_THRESHOLD = 10
    }

    private val _keyUIState = MutableStateFlow(KeySettingState())
    val keyUIState = _keyUIState.asStateFlow()

    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    val joystickUIState = _joystickUIState.asStateFlow()

    private val _triggerUIState = MutableStateFlow(TriggerSettingState())
    val triggerUIState = _triggerUIState.asStateFlow()

    private val _turboUIState = MutableStateFlow(GMKeyTurboSettingState())
    val turboUIState = _turboUIState.asStateFlow()

    private val _otherUIState = MutableStateFlow(GMOtherSettingState())
    val otherUIState = _otherUIState.asStateFlow()

    private val _macroUIState = MutableStateFlow(GMMacroSettingState())
    val macroUIState = _macroUIState.asStateFlow()

    // 当前配置应用状态：true表示正在应用配置
    private val _isApplyingProfile = MutableStateFlow(false)
    val isApplyingProfile = _isApplyingProfile.asStateFlow()

    // 配置应用结果：true表示成功，false表示失败
    private val _profileApplyResult = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    /**
     * The one-slot buffer lets emit return without waiting while a collector is still busy with
     * the previous result. With no replay, a result emitted while nothing collects is lost.
     */
    val profileApplyResult = _profileApplyResult.asSharedFlow()

    //记录上一次摇杆的状态
    private var lastLeftJoystickState = JoystickState.RELEASED
    private var lastRightJoystickState = JoystickState.RELEASED

    //记录上一次扳机的状态
    private var lastLeftTriggerPressed = false
    private var lastRightTriggerPressed = false

    private var macroHandleConfig: MacroHandleConfigRsp? = null

    private var burstSupportConfig: BurstSupportRsp? = null

    /**
     * These limits start at the companion defaults: 60000 for keep and interval time, 20475 for
     * cycle time.
     */
    private var maxKeepTimeLimit = DEFAULT_KEEP_TIME_LIMIT
    private var maxIntervalTimeLimit = DEFAULT_INTERVAL_TIME_LIMIT
    private var maxCycleTimeLimit = DEFAULT_CYCLE_TIME_LIMIT

    private var lastMacroPressedKeys = emptySet<GamepadKey>()

    private var isMacroTestModeEnabled = false

    init {

        // Registered before the loads start, so test-mode events that arrive during loading still
        // reach handleTestModeEvent.
        CommunicateController.getInstance().registerModeListener { response ->
            handleTestModeEvent(response)
        }

        // The loads run one after another in this single coroutine, in the order written, and the
        // change collectors start only after all of them have finished.
        viewModelScope.launch {
            loadMacroConfigData()
            loadSupportedKeyTurboData()
            loadKeyChangeData()
            loadKeyPostions()
            loadKeyTurboData()
            loadJoystickData()
            loadTriggerData()
            //加载最最新的宏配置时间限制
            loadMacroTimeLimits()
            loadMacroData()
            loadOthersData()

            // StateFlow hands each new collector its current value at once, so each collector's
            // first value is the state left by the loads above.
            addConfigChangedListener()
        }
    }

    private fun addConfigChangedListener() {
        viewModelScope.launch {
            // StateFlow skips a value equal to the previous one, so setting identical state again
            // sends nothing to the device.
            _keyUIState
                .collect { value ->
                    if (value.changedKey != null) {
                        val remapResult = when (val currentRemap = value.getRemap()) {
                            // A missing remap and NoneRemap both send NONE_REMAP, which clears any
                            // mapping on the changed key.
                            null, is Remap.NoneRemap -> ProductRemapInfo.NONE_REMAP
                            is Remap.ControllerKeyRemap -> {
                                ProductRemapInfo.controllerKeyRemap(
                                    sourceKey = value.changedKey.value,
                                    targetKey = currentRemap.targetKey.value
                                )
                            }

                            is Remap.KeyboardKeyRemap -> {

                                ProductRemapInfo.keyboardKeyRemap(
                                    sourceKey = value.changedKey.value,
                                    targetKeyCode = currentRemap.targetKeyCode
                                )
                            }

                            is Remap.KeyboardCombinationRemap -> {
                                ProductRemapInfo.keyboardCombinationRemap(
                                    sourceKey = value.changedKey.value,
                                    targetKeyCodeArray = currentRemap.targetKeyCodeArray
                                )
                            }
                        }

                        changeRemap(remapResult)
                    }
                }
        }
        viewModelScope.launch {
            _turboUIState
                .collect { value ->
                    if (value.changedKey != null) {
                        val turboData = GMKeyTurboConfig(
                            isEnabled = value.enabled,
                            value = value.turboValue,
                            changedKey = value.changedKey
                        )
                        changeKeyTurbo(turboData)
                    }
                }
        }
        viewModelScope.launch {
            _joystickUIState
                .collect { value ->
                    if (value.changedType != null) {
                        //构建结构体
                        val stickConfig = GMStickConfig(
                            id = value.changedType,
                            leftStickMapToRightScreen = value.leftStickMapToRightScreen,
                            rightStickMapToRightScreen = value.rightStickMapToRightScreen,
                            sensitivity = value.sensitivity,
                            upUp = value.upUp,
                            upDown = value.upDown,
                            upLeft = value.upLeft,
                            upRight = value.upRight,
                            downUp = value.downUp,
                            downDown = value.downDown,
                            downLeft = value.downLeft,
                            downRight = value.downRight
                        )

                        //写入
                        changeJoystickConfig(stickConfig)
                    }
                }
        }
        viewModelScope.launch {
            // Unlike the other collectors, this one has no changed-item check, so it writes a
            // trigger config on every emission, including the current value received when
            // collection starts. toByte keeps only the low 8 bits, so a triggerValue of 200 is
            // sent as -56.
            _triggerUIState
                .collect { value ->
                    val config = GMTriggerConfig(
                        if (value.isPressed) TriggerState.PRESSED.value else TriggerState.RELEASED.value,
                        value.triggerValue.toByte()
                    )

                    // Any trigger state that is not marked left is written as the right trigger.
                    if (value.isLeftTrigger) {
                        changeTriggerConfig(GMTriggerType.LEFT.value, config)
                    } else {
                        changeTriggerConfig(GMTriggerType.RIGHT.value, config)
                    }
                }
        }
    }

}
