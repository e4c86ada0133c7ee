package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.kr.model.MacroPoint
import com.quavetro.platform.kr.model.MacroRockerLinear
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

class GMGamepadSettingsViewModel(

) : ViewModel() {
    
    // 手柄宏配置信息
    private var macroHandleConfig: MacroHandleConfigRsp? = null
    
    // 宏配置仓库
    private lateinit var gMacroProfileRepository: GMacroProfileRepository

    //region 摇杆设置状态管理
    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    val joystickUIState: StateFlow<JoystickSettingState> = _joystickUIState

    // 摇杆设置更新方法
    fun updateJoystickSideSelectValue(value: Int) {
        viewModelScope.launch {
            _joystickUIState.value = _joystickUIState.value.copy(
                joystickSelectIndex = value
            )
        }
    }

    fun updateJoystickXAxisValue(value: Boolean) {
        viewModelScope.launch {
            // Index 0 edits the first element of the pair and 1 edits the second. Any other index
            // resets both flags to false.
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> Pair(value, _joystickUIState.value.isXAxisChanged.second)
                1 -> Pair(_joystickUIState.value.isXAxisChanged.first, value)
                else -> Pair(false, false)
            }
            _joystickUIState.value =
                _joystickUIState.value.copy(isXAxisChanged = newValue)
        }
    }

    fun updateJoystickYAxisValue(value: Boolean) {
        viewModelScope.launch {
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> Pair(value, _joystickUIState.value.isYAxisChanged.second)
                1 -> Pair(_joystickUIState.value.isYAxisChanged.first, value)
                else -> Pair(false, false)
            }
            _joystickUIState.value =
                _joystickUIState.value.copy(isYAxisChanged = newValue)
        }
    }

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) {
        viewModelScope.launch {
            // Unlike the axis flags, any index other than 0 edits the second dead zone.
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> _joystickUIState.value.rockerDeadZone.copy(first = value)
                else -> _joystickUIState.value.rockerDeadZone.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(rockerDeadZone = newValue)
        }
    }

    fun updateJoystickCurveValue(value: CurveProfile) {
        viewModelScope.launch {
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> _joystickUIState.value.rockerCurve.copy(first = value)
                else -> _joystickUIState.value.rockerCurve.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(rockerCurve = newValue)
            Log.i("GamepadSettingsViewModel", "updateJoystickCurveValue: $newValue")
        }
    }

    /**
     * The Boolean result is dropped, so a failure shows up only in the log.
     */
    fun applyJoystickSettings() {
        viewModelScope.launch {
            applyJoystickSettingsInternal()
        }
    }

    
    /**
     * 内部应用摇杆设置
     * 先设置基础参数，再分别设置左右摇杆曲线点
     */
    private suspend fun applyJoystickSettingsInternal(): Boolean {
        // Snapshot the state once so that all three steps send the same values, even if the UI
        // changes while they run.
        val joystickData = _joystickUIState.value.convertToJoystickData()
        
        // 第一步：设置基础参数（死区和反向）
        val rocker = MacroRockerLinear()
        rocker.leftMin = joystickData.leftRockerMidpointDeadZone
        // The edge dead zone is sent as an upper bound, so an edge dead zone of 10 becomes a max
        // of 90.
        rocker.leftMax = 100 - joystickData.leftRockerEdgeDeadZone // 转换边缘死区到最大值
        rocker.rightMin = joystickData.rightRockerMidpointDeadZone
        rocker.rightMax = 100 - joystickData.rightRockerEdgeDeadZone
        rocker.exchangeLx = joystickData.leftRockerXReverse == 1
        rocker.exchangeLy = joystickData.leftRockerYReverse == 1
        rocker.exchangeRx = joystickData.rightRockerXReverse == 1
        rocker.exchangeRy = joystickData.rightRockerYReverse == 1
        
        // The base settings go first, and the first failure returns false. Later steps are then
        // not sent and the UI state is left unchanged.
        val baseResult = gMacroProfileRepository.setMacroRocker(rocker)
        if (!baseResult) {
            Log.e("GMGamepadSettingsViewModel", "Failed to set base joystick settings")
            return false
        }
        
        // 第二步：设置左摇杆曲线点
        // 获取原始曲线点数量
        val pointCountLeft = macroHandleConfig?.macroRocker?.pointCountLeft ?: 2
        val pointCountRight = macroHandleConfig?.macroRocker?.pointCountRight ?: 2
        
        val rockerPointLeft = listOf(
            MacroPoint().apply {
                // Maps a 0..255 value onto 0..100, e.g. 255 gives 100 and 128 gives about 50; the
                // other curve points below use the same scaling.
                x_axis = 100 * joystickData.leftRockerX1 / 255
                y_axis = 100 * joystickData.leftRockerY1 / 255
            },
            MacroPoint().apply {
                x_axis =  100 * joystickData.leftRockerX2 / 255
                y_axis = 100 * joystickData.leftRockerY2 / 255
            }
        )
        
        val leftResult = gMacroProfileRepository.setMacroRockerPoint(0x0D, pointCountLeft, rockerPointLeft)
        if (!leftResult) {
            Log.e("GMGamepadSettingsViewModel", "Failed to set left joystick curve")
            return false
        }
        
        // 第三步：设置右摇杆曲线点
        val rockerPointRight = listOf(
            MacroPoint().apply {
                x_axis =  100 * joystickData.rightRockerX1 / 255
                y_axis = 100 * joystickData.rightRockerY1 / 255
            },
            MacroPoint().apply {
                x_axis =  100 * joystickData.rightRockerX2 / 255
                y_axis =  100 * joystickData.rightRockerY2 / 255
            }
        )
        
        val rightResult = gMacroProfileRepository.setMacroRockerPoint(0x0E, pointCountRight, rockerPointRight)
        if (!rightResult) {
            Log.e("GMGamepadSettingsViewModel", "Failed to set right joystick curve")
            return false
        }
        
        // 更新UI状态（标记为未重置）
        _joystickUIState.update { currentState ->
            currentState.copy(
                isReset = false,
                convertedJoystickData = joystickData
            )
        }
        Log.d("GMGamepadSettingsViewModel", "Joystick settings applied successfully")
        return true
    }

    //endregion
}
