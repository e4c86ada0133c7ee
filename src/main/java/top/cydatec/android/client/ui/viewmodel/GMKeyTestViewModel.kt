/*
 * Turns controller test-mode events into observable UI state. The init block registers
 * handleModeEvent as the mode listener on the shared CommunicateController, and onCleared
 * registers null in its place. Each event maps raw key codes to GamepadKey values and compares
 * them with the previous event's set to find new presses. It then publishes pressed keys, a capped
 * press history, stick offsets and trigger values through uiState. enterTestMode and exitTestMode
 * only pass fixed codes to the repository's switchHandleMode.
 */
package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.kr.response.TestModeEventRsp
import com.quavetro.platform.util.NormalManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

/**
 * keyHistory keeps at most this many entries; takeLast drops the oldest ones first.
 */
private const val HISTORY_LIMIT = 30

@HiltViewModel
class GMKeyTestViewModel @Inject constructor(
    private val repository: GMacroProfileRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(GMKeyTestUiState())
    val uiState: StateFlow<GMKeyTestUiState> = _uiState.asStateFlow()

    /**
     * Holds the set from the previous event so that only keys absent last time count as new
     * presses; only handleModeEvent reads or writes it.
     */
    private var lastPressedKeys: Set<GamepadKey> = emptySet()

    init {
        viewModelScope.launch {
            CommunicateController.getInstance().registerModeListener { rsp ->
                handleModeEvent(rsp)
            }
        }
    }

    override fun onCleared() {
        // Registers null, so the listener that captures this ViewModel is no longer the one set on
        // the shared controller.
        CommunicateController.getInstance().registerModeListener(null)
    }

    fun enterTestMode() {
        viewModelScope.launch {
            repository.switchHandleMode(130)
        }
    }

    fun exitTestMode() {
        viewModelScope.launch {
            repository.switchHandleMode(132)
        }
    }

    fun updateKeyTestEffect(before: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBeforeEffect = before) }
        }
    }

    private fun handleModeEvent(response: TestModeEventRsp?) {
        // A null response or a null testModeEvent leaves the state untouched, and null keys are
        // treated as an empty list.
        val testModeEvent = response?.testModeEvent ?: return
        val rawKeys = response.keys.orEmpty()
        // Fall back to the raw code when it cannot be mapped to the latest code
        val latestCodes = rawKeys.map { keyCode ->
            runCatching { NormalManager.getLatestCode(keyCode) }.getOrElse { keyCode }
        }
        logDebug(
            "onTestEvent rawKeys=${rawKeys.joinToString()} latestCodes=${latestCodes.joinToString()} " +
                "leftTrigger=${testModeEvent.leftKeyLTwoValue} rightTrigger=${testModeEvent.rightKeyRTwoValue} " +
                "leftStick=(${testModeEvent.leftRockerXValue},${testModeEvent.leftRockerYValue}) " +
                "rightStick=(${testModeEvent.rightRockerXValue},${testModeEvent.rightRockerYValue})"
        )
        // Codes that convertToGamepadKey returns null for are dropped, and toSet merges duplicate
        // keys.
        val pressedKeys = latestCodes.mapNotNull { keyCode ->
            GMacroSDKAdapter.convertToGamepadKey(keyCode)
        }.toSet()
        // For example, if the last set was {A} and the new one is {A, B}, this gives {B}, so a
        // held key is added to the history only once.
        val newlyPressed = pressedKeys - lastPressedKeys
        // Logs only when the pressed set changed, which covers releases as well as new presses.
        if (newlyPressed.isNotEmpty() || pressedKeys != lastPressedKeys) {
            logDebug(
                "pressedKeys=$pressedKeys newlyPressed=$newlyPressed released=${lastPressedKeys - pressedKeys}"
            )
        }

        val leftStick = IntOffset(
            testModeEvent.leftRockerXValue,
            testModeEvent.leftRockerYValue
        )
        val rightStick = IntOffset(
            testModeEvent.rightRockerXValue,
            testModeEvent.rightRockerYValue
        )
        val leftTrigger = testModeEvent.leftKeyLTwoValue
        val rightTrigger = testModeEvent.rightKeyRTwoValue

        // For example, a history of 30 plus one new press keeps the latest 30 entries.
        _uiState.update { current ->
            current.copy(
                pressedKeys = pressedKeys,
                keyHistory = (current.keyHistory + newlyPressed).takeLast(HISTORY_LIMIT),
                leftStickPosition = leftStick,
                rightStickPosition = rightStick,
                leftTriggerValue = leftTrigger,
                rightTriggerValue = rightTrigger
            )
        }

        // This must follow the state update so that the next event is compared against this
        // event's keys.
        lastPressedKeys = pressedKeys
    }

    private fun logDebug(message: String) {
        if (DEBUG_LOGGING) {
            Log.d(TAG, message)
        }
    }

    companion object {
        private const val DEBUG_LOGGING = true
        private const val TAG = "GMKeyTestViewModel"
    }
}
