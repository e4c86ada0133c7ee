package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.LampLightData
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.data.model.TriggerData
import top.cydatec.android.client.utils.GamepadKeyParser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Device-callback overrides that receive data from the gamepad and resume the pending reads,
// plus the handling of issued keys that updates the joystick, trigger and macro UI state.
class GamepadSettingsViewModel(
    private val context: Context,
    private val bluetoothViewModel: BluetoothViewModel,
    private val usbViewModel: UsbViewModel = UsbViewModel(context)
) : ViewModel(), OnReadDataListener, OnWriteDataListener, OnButtonStatusListener {

    // 摇杆设置界面状态
    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    // 扳机设置界面状态
    private val _triggerUIState = MutableStateFlow(TriggerSettingState())
    // 马达设置界面状态
    private val _motorUIState = MutableStateFlow(MotorSettingState())
    // 灯光设置界面状态
    private val _lightUIState = MutableStateFlow(LightSettingState())
    // 连发设置界面状态
    private val _turboUIState = MutableStateFlow(TurboSettingState())
    // 宏设置界面状态
    private val _macroUIState = MutableStateFlow(MacroSettingState())

    // 用来存储deviceReadJoystickData过程中的CancellableContinuation，在receiveDeviceRockerData中返回
    private var readJoystickDataContinuation: CancellableContinuation<JoystickData>? = null
    // 用来存储readDeviceTriggerData过程中的CancellableContinuation，在receiveDeviceTriggerData中返回
    private var readTriggerDataContinuation: CancellableContinuation<TriggerData>? = null
    // 用来存储deviceReadDeviceMotorData过程中的CancellableContinuation，在receiveDeviceMotorData中返回
    private var readMotorDataContinuation: CancellableContinuation<MotorData>? = null
    // 用来存储deviceReadLampLightData过程中的CancellableContinuation，在receiveDeviceLamplightData中返回
    private var readLightDataContinuation: CancellableContinuation<LampLightData>? = null
    // 用来存储deviceReadTurboSupportKeysData过程中的CancellableContinuation，在receiveDeviceSupportTurboList中返回
    private var readTurboSupportKeyDataContinuation: CancellableContinuation<Pair<List<GamepadKey>, List<GamepadKey>>>? = null
    // 用来存储deviceReadTurboData过程中的CancellableContinuation，在receiveDeviceTurboData中返回
    private var readTurboKeyDataContinuation: CancellableContinuation<Triple<List<Int>, List<Int>, Int>>? = null
    // 用来存储deviceReadMacroSupportKeysData过程中的CancellableContinuation，在receiveDeviceSupportMacroList中返回
    private var readMacroSupportKeyListContinuation: CancellableContinuation<List<GamepadKey>>? = null
    // 用来存储deviceReadMacroData过程中的CancellableContinuation，在receiveDeviceMacroData中返回
    private var readMacroDataContinuation: CancellableContinuation<MacroData>? = null

    /**
     * Resumes the read waiting in deviceReadJoystickData, if any. The slot is cleared after
     * resuming so a later unsolicited report cannot resume the same continuation twice, which
     * kotlinx coroutines rejects.
     */
    override fun receiveDeviceRockerData(rockerData: String?) {
        readJoystickDataContinuation?.resume(Json.decodeFromString(rockerData ?: ""))
        readJoystickDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceRockerData: $rockerData")
    }

    override fun receiveDeviceTriggerData(triggerData: String?) {
        // Same pattern as the joystick read: resume only when a trigger read is pending, then
        // clear the slot.
        readTriggerDataContinuation?.resume(Json.decodeFromString(triggerData ?: ""))
        readTriggerDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceTriggerData: $triggerData")
    }

    override fun receiveDeviceMotorData(motorDataString: String?) {
        // Decoding runs before the pending-read check, so the payload is parsed even when no motor
        // read is waiting.
        val motorData = Json.decodeFromString<MotorData>(motorDataString ?: "")
        readMotorDataContinuation?.resume(motorData)
        readMotorDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceMotorData: $motorDataString")
    }

    override fun receiveDeviceLamplightData(lightDataString: String?) {
        Log.i("GamepadSettingsViewModel", "receiveDeviceLightDataString: $lightDataString")
        // As with motor data, the payload is decoded whether or not a light read is pending.
        val lightData = Json.decodeFromString<LampLightData>(lightDataString ?: "")
        readLightDataContinuation?.resume(lightData)
        readLightDataContinuation = null
    }

    override fun receiveDeviceSupportTurboList(turboList: ArrayList<Int>?, autoList: ArrayList<Int>?) {
        // mapNotNull drops codes GamepadKey.fromInt does not recognize, and a null list becomes an
        // empty one. The reader therefore gets only known keys, possibly none.
        val turboListGamepadKey = turboList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()
        val autoListGamepadKey = autoList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()

        readTurboSupportKeyDataContinuation?.resume(Pair(turboListGamepadKey, autoListGamepadKey))
        readTurboSupportKeyDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceSupportTurboList: $turboList")
    }

    override fun receiveDeviceTurboData(turboStateList: ArrayList<Int>?,
        autoStateList: ArrayList<Int>?,
        turboSpeed: Int) {
        // The order is turbo states, auto states, then speed, matching the Triple type of
        // readTurboKeyDataContinuation. Null lists become empty.
        readTurboKeyDataContinuation?.resume(Triple(turboStateList ?: emptyList(),
                                                    autoStateList ?: emptyList(),
                                                    turboSpeed))
        readTurboKeyDataContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceTurboData: $turboStateList")
    }

    override fun receiveDeviceSupportMacroList(keyList: ArrayList<Int>?) {
        Log.i("GamepadSettingsViewModel", "receiveDeviceSupportMacroList: $keyList")
        val macroListGamepadKey = keyList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()

        // Unknown key codes are dropped above, so the pending macro-key read may receive an empty
        // list.
        readMacroSupportKeyListContinuation?.resume(macroListGamepadKey)
        readMacroSupportKeyListContinuation = null
    }

    override fun receiveDeviceMacroData(macroDataString: String?) {
        Log.i("GamepadSettingsViewModel","receiveDeviceMacroDataString: $macroDataString")
        // Any decode failure is passed to the waiting reader as an exception instead of leaving it
        // suspended. The slot is cleared on both paths.
        try {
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
     * Write confirmations are only logged. No state or pending read depends on them.
     */
    override fun writeDeviceFunctionDataSuccess(functionType: Int) {
        Log.i("GamepadSettingsViewModel", "writeDeviceFunctionDataSuccess: $functionType")
    }

    /**
     * This runs once per device report. A null list is ignored.
     */
    override fun receiveCKDeviceIssuedKey(list: ArrayList<Int>?) {
        // 此函数会被多次调用，识别到的LT和RT的数值，以及摇杆状态会在这里更新
        list?.let {
            val parsedGamepadKeyList = GamepadKeyParser.parseGamepadKeyList(it)
            // While recording, the parsed keys are also appended to the macro record before any
            // joystick or trigger state is touched.
            if(_macroUIState.value.isRecording) {
                parseKeyListIntoRecordList(parsedGamepadKeyList)
            }
            parsedGamepadKeyList.forEach { keyInfo ->
                when(keyInfo) {
                    is GamepadKeyInfo.Joystick -> {
                        // The update is atomic. Only the stick named by the key changes: L3D sets
                        // first, R3D sets second, and the other stick keeps its last value. A
                        // report carrying both sticks therefore applies two updates in turn.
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
                        // The first value is L2 and the second is R2. The trigger not named in
                        // this report keeps its previous value.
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
                    is GamepadKeyInfo.Button -> {
                    }
                }
            }
        }
    }
}
