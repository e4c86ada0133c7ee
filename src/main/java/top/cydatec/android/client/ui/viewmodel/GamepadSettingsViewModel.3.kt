package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import com.dorravo.sdk.util.common.BleUtils
import com.dorravo.sdk.util.common.ListenerManager
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import top.cydatec.android.client.data.model.GamepadKey

class GamepadSettingsViewModel :
    ViewModel(),
    OnReadDataListener,
    OnWriteDataListener,
    OnButtonStatusListener {
    private val _keyUIState = MutableStateFlow(KeySettingState())
    val keyUIState = _keyUIState.asStateFlow()

    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    val joystickUIState = _joystickUIState.asStateFlow()

    private val _triggerUIState = MutableStateFlow(TriggerSettingState())
    val triggerUIState = _triggerUIState.asStateFlow()

    private val _turboUIState = MutableStateFlow(KeyTurboSettingState())
    val turboUIState = _turboUIState.asStateFlow()

    private val _lightUIState = MutableStateFlow(LightSettingState())
    val lightUIState = _lightUIState.asStateFlow()

    private val _otherUIState = MutableStateFlow(OtherSettingState())
    val otherUIState = _otherUIState.asStateFlow()

    private val _macroUIState = MutableStateFlow(MacroSettingState())
    val macroUIState = _macroUIState.asStateFlow()

    fun startKeyMonitor() {
        ListenerManager.getInstance().setOnButtonStatusListener(this)
    }

    fun stopKeyMonitor() {
        // Passing null clears the button listener registered by startKeyMonitor.
        ListenerManager.getInstance().setOnButtonStatusListener(null)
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
                            // Pairs are matched by reference to beforeKey, and only the first
                            // match is replaced. Its first key is kept and its target becomes
                            // afterKey. With no match the list is unchanged.
                            firstOrNull { pair -> pair.first === beforeKey }?.let { pair ->
                                this[it.keyChangeList.indexOf(pair)] = beforeKey to afterKey
                            }
                        },
                )
            }
        }
    }

    private suspend fun getKeyChangeList(): List<Pair<GamepadKey, GamepadKey>> {
        val beforeKeyChangeList: List<GamepadKey> = readDeviceBeforeKeyChangeList()
        val afterKeyChangeList: List<GamepadKey> = readDeviceAfterKeyChangeList()
        // zip stops at the shorter list, so extra entries in either device list are dropped.
        return beforeKeyChangeList.zip(afterKeyChangeList)
    }

    /**
     * Both list reads store their continuation here, so only one read may be pending at a time.
     * getKeyChangeList awaits the first read before starting the second.
     */
    private var readKeyListContinuation: CancellableContinuation<List<GamepadKey>>? = null

    private suspend fun readDeviceBeforeKeyChangeList(): List<GamepadKey> =
        suspendCancellableCoroutine {
            readKeyListContinuation = it
            BleUtils.getInstance().readDeviceBeforeKeyChangeList()
        }

    private suspend fun readDeviceAfterKeyChangeList(): List<GamepadKey> =
        suspendCancellableCoroutine {
            readKeyListContinuation = it
            BleUtils.getInstance().readDeviceAfterKeyChangeList()
        }

    fun applyKeySettings() {
        viewModelScope.launch {
            val beforeKeyChangeList =
                ArrayList(keyUIState.value.keyChangeList.unzip().first.map { it.rawValue })
            val afterKeyChangeList =
                ArrayList(keyUIState.value.keyChangeList.unzip().second.map { it.rawValue })
            Log.i("GamepadSettingsViewModel", "applyKeySettings:\n beforeList: $beforeKeyChangeList \n afterList: $afterKeyChangeList")
            BleUtils.getInstance().writeDeviceKeyChangeData(beforeKeyChangeList, afterKeyChangeList)
            // TODO: 检测应用是否成功
            _keyUIState.update {
                // originalKeyList is set as soon as writeDeviceKeyChangeData returns, without
                // waiting for a reply from the device.
                it.copy(originalKeyList = it.keyChangeList)
            }
        }
    }

    fun resetKeySettings() {
        viewModelScope.launch {
            val resetedKeyChangeList =
                _keyUIState.value.originalKeyList.map {
                    val afterKey = it.first
                    it.copy(second = afterKey)
                }
            _keyUIState.update {
                it.copy(keyChangeList = resetedKeyChangeList)
            }
            // This launches its own coroutine, which writes the reset list and then makes it the
            // new originalKeyList.
            applyKeySettings()
        }
    }

    fun updateJoystickSideSelectValue(value: Int) {
        viewModelScope.launch {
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
}
