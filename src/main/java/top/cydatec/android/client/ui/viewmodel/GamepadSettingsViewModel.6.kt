package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import com.dorravo.sdk.util.common.BleUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.model.LampLightData
import top.cydatec.android.client.data.model.LampLightSettingData
import top.cydatec.android.client.data.model.MotorData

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
class GamepadSettingsViewModel : ViewModel(), OnReadDataListener,
    OnWriteDataListener, OnButtonStatusListener {
    private val _lightUIState: MutableStateFlow<LightSettingState> = MutableStateFlow(LightSettingState())
    private val _otherUIState: MutableStateFlow<OtherSettingState> = MutableStateFlow(OtherSettingState())

    /**
     * This holds the pending readMotorData call until a read reply resumes it.
     */
    private var readMotorDataContinuation: CancellableContinuation<MotorData>? = null
    fun updateLightBrightnessValue(value: Int) {
        viewModelScope.launch {
            // 更新UI
            val lamplight = _lightUIState.value.lightData?.lamplight?.map { it.copy(brightness = value) }
            // Every lamp entry gets the same brightness. If lightData is null, it stays null.
            _lightUIState.value = _lightUIState.value.copy(lightData = lamplight?.let { LampLightData(it) })
        }
    }

    fun updateLightSpeedValue(value: Int) {
        viewModelScope.launch {
            val lamplight = _lightUIState.value.lightData?.lamplight?.map { it.copy(speed = value) }
            _lightUIState.value = _lightUIState.value.copy(lightData = lamplight?.let { LampLightData(it) })
        }
    }

    fun updateLightColorValue(value: Color) {
        viewModelScope.launch {
            val lamplight = _lightUIState.value.lightData?.lamplight?.map {
                // Color channels are floats from 0 to 1, scaled to 0..255 and truncated. For
                // example, 0.5 becomes 127 and 1.0 becomes 255.
                it.copy(red = (value.red * 255).toInt(), green = (value.green * 255).toInt(), blue = (value.blue * 255).toInt())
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
            // The nullable serializer lets a null lightData encode as JSON null, which is still
            // written to the device.
            val jsonString = Json.encodeToString(LampLightData.serializer().nullable, _lightUIState.value.lightData)
            Log.i("GamepadSettingsViewModel", "applyLightSettings jsonString: $jsonString")

            // The original data is recorded as soon as this call returns, without waiting for any
            // write callback.
            BleUtils.getInstance().writeDeviceLamplightData(jsonString)
            // 把已写入设备的数据记为原始数据
            _lightUIState.update {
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
            // Without original data, nothing is reset and the current lightData is applied as it
            // stands.
            if (originalLightData != null) {
                val lamplight = originalLightData.lamplight.map {
                    it.copy(red = 0, green = 0, blue = 255, speed = 1024, mode = 0, brightness = 255)
                }

                val data = LampLightData(lamplight)
                _lightUIState.value = _lightUIState.value.copy(lightData = data, originalLightData = data)
            }
            // This runs even when no original data existed. It launches its own coroutine, which
            // reads the state set above.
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
        // The continuation is stored before the read request goes out, so a reply arriving at once
        // still finds it. There is one slot, so a second concurrent call replaces the first
        // waiter.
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
            // The first four fields share one value, matching how updateMotorIntensityValue keeps
            // them equal.
            val data = MotorData(178, 178, 178, 178, 5)
            _otherUIState.value = _otherUIState.value.copy(motorData = data, originalMotorData = data)
            // applyMotorSettings launches its own coroutine, so it serializes the defaults just
            // stored.
            applyMotorSettings()
        }
    }

    /**
     * # resetGamepadAxis: 重置手柄摇杆轴矫正 /
     */
    fun resetGamepadAxis() {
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
            // The four positional arguments set the first four MotorData fields to the same value,
            // and the fifth stays as it was. If motorData is null, it stays null.
            _otherUIState.value = _otherUIState.value.copy(motorData = _otherUIState.value.motorData?.copy(value, value, value, value))
        }
    }
}
