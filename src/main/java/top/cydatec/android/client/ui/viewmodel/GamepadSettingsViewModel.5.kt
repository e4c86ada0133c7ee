package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import com.dorravo.sdk.util.common.BleUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.max
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.LampLightData
import top.cydatec.android.client.data.model.TurboSpeed

class GamepadSettingsViewModel : ViewModel(), OnReadDataListener,
    OnWriteDataListener, OnButtonStatusListener {

    companion object {
        private const val TAG = "GamepadSettingsViewModel"
    }

    private var readLightDataContinuation: CancellableContinuation<in LampLightData>? = null
    private var readTurboSupportKeyDataContinuation: CancellableContinuation<in Pair<List<GamepadKey>, List<GamepadKey>>>? =
        null
    private var readTurboKeyDataContinuation: CancellableContinuation<in Triple<List<Int>, List<Int>, Int>>? =
        null

    private val _turboUIState = MutableStateFlow(KeyTurboSettingState())

    private val _lightUIState = MutableStateFlow(LightSettingState())

    fun updateTurboKey(turboKey: GamepadTurboKey) {
        viewModelScope.launch {
            // The key must already be in the list. Otherwise the index is -1 and the assignment
            // throws.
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

    /**
     * Reads the supported-key lists first, then the flags, one after the other. Both results
     * arrive through single continuation fields, so a second call made while one is pending
     * replaces the stored continuation.
     */
    suspend fun readTurboList(): Pair<List<GamepadTurboKey>, TurboSpeed> {
        val turboCfg = readTurboSupportKeyData()
        val dataCfg = readTurboKeyData()
        // Keys in the first list but not the second have no auto mode, so supportAuto is true only
        // for keys in the second list.
        val autoList = turboCfg.first.toSet() - turboCfg.second.toSet()
        // Auto flags line up with the auto-capable keys in order; zip stops at the shorter list.
        val dataMap = turboCfg.second.zip(dataCfg.second)
        val turboList = turboCfg.first.zip(dataCfg.first).map {
            val supportAuto = !autoList.contains(it.first)
            val autoEnable = dataMap.find { data -> data.first == it.first }?.second == 1
            // An auto flag of 1 maps to 2, so AUTO outranks ON: turbo flag 1 with auto flag 1
            // gives max(2, 1) = 2, which is AUTO. Turbo flag 1 with auto flag 0 gives 1, which is
            // ON.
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

        return turboList to TurboSpeed.fromInt(dataCfg.third)
    }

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
            val cacheTurboList = _turboUIState.value.keyTurboData.first

            // 格式化需设置连发的按键状态列表，字节取值 0~1， 0：连发关闭，1：连发打开
            val turboStateList = cacheTurboList.map { if (it.state == GamepadTurboKeyState.ON) 1 else 0 }
            // 格式化支持自动连发的按键状态列表，字节取值 0~1， 0：自动关闭，1：自动打开
            val autoStateList = _turboUIState.value.keyTurboData.first.filter { it.supportAuto }.map { if (it.state == GamepadTurboKeyState.AUTO) 1 else 0 }
            // 格式化当前连发速度
            val turboSpeed = _turboUIState.value.keyTurboData.second.rawValue

            BleUtils.getInstance().writeDeviceTurboData(turboStateList, autoStateList, turboSpeed)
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
                // Both the shown and the original data become the reset values, so the reset
                // stands as already applied.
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
            // Runs after the update above, so the write sends the reset state.
            applyTurboSettings()
        }
    }

    private suspend fun readLightData() = suspendCancellableCoroutine<LampLightData> { continuation ->
        readLightDataContinuation = continuation
        BleUtils.getInstance().readDeviceLamplightData()
    }

    /**
     * 修改混灯或灯效的呼吸开关
     */
    fun updateLightBreathSwitchValue(value: Boolean) {
        viewModelScope.launch {
            val lightData = _lightUIState.value.lightData
            // Sets every lamplight entry. With no light data loaded, the state stays null.
            val newLightData = lightData?.lamplight?.map { data ->
                data.copy(switch = if (value) 1 else 0)
            }

            // 写回到lightUIState里
            _lightUIState.value = _lightUIState.value.copy(lightData = newLightData?.let { LampLightData(it) })
        }
    }
}
