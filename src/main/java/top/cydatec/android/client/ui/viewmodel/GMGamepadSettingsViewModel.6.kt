package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

/**
 * ViewModel for gamepad settings.
 * Centralizes macro loading, editing, and recording logic.
 */
class GMGamepadSettingsViewModel : ViewModel() {

    private val gMacroProfileRepository = GMacroProfileRepository()

    private val _macroUIState = MutableStateFlow(GMMacroSettingState())

    /**
     * Loads macro configuration from SDK and initializes UI state.
     */
    fun loadMacroData() {
        viewModelScope.launch {
            try {
                val recordSupportInfo = gMacroProfileRepository.queryChildHandleKey()
                // A null supportEvent gives an empty list rather than failing.
                val recordSupportCodes = recordSupportInfo.supportEvent?.values?.toList() ?: emptyList()

                // One code can expand to several keys; distinct removes repeats across codes.
                val recordSupportKeys = recordSupportCodes
                    .flatMap { code -> expandSupportKeyValue(code) }
                    .distinct()

                val macroSupportInfo = gMacroProfileRepository.queryMacroHandleKey()
                val macroSupportCodes = macroSupportInfo.supportEvent?.values?.toList() ?: emptyList()

                val macroConfig = gMacroProfileRepository.queryMacroInfo()
                val converted = GMacroSDKAdapter.convertMacroTouchEventsToMacroData(
                    macroTouchEvents = macroConfig.macroTouchEvents,
                    globalSupportedKeys = recordSupportKeys
                )

                // When the SDK reports macro-capable codes, those set the segment list; otherwise
                // it is built from the keys present in the stored macro data. Either way, codes
                // with no matching MacroKeyType are dropped, and each pair keeps the raw code.
                val macroKeyPairs = if (macroSupportCodes.isNotEmpty()) {
                    macroSupportCodes.mapNotNull { code ->
                        val gamepadKey = GMacroSDKAdapter.convertToGamepadKey(code)
                        val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == gamepadKey }
                        macroKeyType?.let { mk -> mk to code }
                    }
                } else {
                    converted.mapNotNull { data ->
                        val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == data.macroKey }
                        macroKeyType?.let { mk -> mk to data.macroKey.rawValue }
                    }
                }

                // toMap keeps the last entry when two items resolve to the same MacroKeyType.
                val macroDataMap = converted.mapNotNull { data ->
                    val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == data.macroKey }
                    macroKeyType?.let { it to data.macroData.clone() }
                }.toMap()

                val macroSupportKeyMap = converted.mapNotNull { data ->
                    val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == data.macroKey }
                    macroKeyType?.let { it to data.supportKeyList }
                }.toMap().toMutableMap()

                // Keys without their own supported keys fall back to the record-supported keys
                if (recordSupportKeys.isNotEmpty()) {
                    // Fallback applies only to keys that appear as segments; entries for other
                    // keys are left unchanged.
                    macroKeyPairs.forEach { (key, _) ->
                        if (macroSupportKeyMap[key].isNullOrEmpty()) {
                            macroSupportKeyMap[key] = recordSupportKeys
                        }
                    }
                }

                val selectedIndex = if (macroKeyPairs.isNotEmpty()) {
                    // Keeps the previous selection across reloads, clamped to the new list: index
                    // 4 with 3 pairs becomes 2.
                    _macroUIState.value.selectedSegmentIndex.coerceIn(0, macroKeyPairs.lastIndex)
                } else {
                    0
                }

                val selectedKey = if (macroKeyPairs.isNotEmpty()) {
                    macroKeyPairs.getOrNull(selectedIndex)?.first
                } else {
                    macroDataMap.keys.firstOrNull()
                }

                // macroData, originalMacroData and the map entries each receive their own clone()
                // result, so the edited macro and the saved baseline are never the same instance.
                val selectedMacroData = selectedKey?.let { macroDataMap[it] }?.let { it.clone() }
                val selectedSupportKeys = selectedKey?.let { macroSupportKeyMap[it] } ?: emptyList()

                // Record lists need both macro data and supported keys; missing either leaves the
                // list empty.
                val initialRecordList = if (selectedMacroData != null && selectedSupportKeys.isNotEmpty()) {
                    convertMacroDataToRecordList(selectedMacroData, selectedSupportKeys)
                } else emptyList()

                val editRecordList = if (selectedMacroData != null && selectedSupportKeys.isNotEmpty()) {
                    convertMacroDataToRecordingList(selectedMacroData, selectedSupportKeys)
                } else emptyList()

                // Both record lists start from the same list, and undo/redo is cleared because any
                // earlier drag history belongs to the previous macro.
                _macroUIState.update { current ->
                    current.copy(
                        selectedSegmentIndex = selectedIndex,
                        macroData = selectedMacroData,
                        originalMacroData = selectedMacroData?.clone(),
                        supportKeyList = selectedSupportKeys,
                        recordKeyLinearList = initialRecordList,
                        recordKeyLinearList2 = initialRecordList,
                        editKeyLinearListCache = editRecordList,
                        canUndoDragWhileRecording = false,
                        canRedoDragWhileRecording = false,
                        macroKeyIndexes = macroKeyPairs,
                        macroDataMap = macroDataMap.mapValues { it.value.clone() },
                        macroSupportKeyMap = macroSupportKeyMap.mapValues { (_, v) -> v.toList() },
                        loopInterval = selectedMacroData?.cycleTime ?: current.loopInterval,
                        loopMode = selectedMacroData?.burstMode ?: current.loopMode
                    )
                }
            } catch (e: Exception) {
                Log.e("GMGamepadSettingsViewModel", "loadMacroData: Failed to query macro keys", e)
                // On any failure, loop settings reset to 5 and 1 and all macro state is emptied;
                // selectedSegmentIndex is kept so a later reload can clamp it again.
                _macroUIState.update {
                    it.copy(
                        loopInterval = 5,
                        loopMode = 1,
                        macroKeyIndexes = emptyList(),
                        macroData = null,
                        originalMacroData = null,
                        supportKeyList = emptyList(),
                        recordKeyLinearList = emptyList(),
                        recordKeyLinearList2 = emptyList(),
                        editKeyLinearListCache = emptyList(),
                        canUndoDragWhileRecording = false,
                        canRedoDragWhileRecording = false,
                        macroDataMap = emptyMap(),
                        macroSupportKeyMap = emptyMap(),
                    )
                }
            }
        }
    }

    /**
     * Switches the edited macro to the segment at macroSelectIndex, rebuilding its record lists
     * from the loaded maps.
     */
    fun updateMacroSelectIndex(macroSelectIndex: Int) {
        viewModelScope.launch {
            val current = _macroUIState.value
            // Nothing is loaded yet, so the call does nothing.
            if (current.macroKeyIndexes.isEmpty()) return@launch

            // Out-of-range input is clamped: -1 selects 0.
            val index = macroSelectIndex.coerceIn(0, current.macroKeyIndexes.lastIndex)
            val macroKey = current.macroKeyIndexes.getOrNull(index)?.first ?: return@launch
            val macroData = current.macroDataMap[macroKey]?.clone()
            val supportKeyList = current.macroSupportKeyMap[macroKey] ?: emptyList()

            val initialRecordList = if (macroData != null && supportKeyList.isNotEmpty()) {
                convertMacroDataToRecordList(macroData, supportKeyList)
            } else emptyList()

            val editRecordList = if (macroData != null && supportKeyList.isNotEmpty()) {
                convertMacroDataToRecordingList(macroData, supportKeyList)
            } else emptyList()

            _macroUIState.update { state ->
                state.copy(
                    isLoading = false,
                    selectedSegmentIndex = index,
                    macroData = macroData,
                    originalMacroData = macroData?.clone(),
                    supportKeyList = supportKeyList,
                    recordKeyLinearList = initialRecordList,
                    recordKeyLinearList2 = initialRecordList,
                    editKeyLinearListCache = editRecordList,
                    canUndoDragWhileRecording = false,
                    canRedoDragWhileRecording = false,
                    loopInterval = macroData?.cycleTime ?: state.loopInterval,
                    loopMode = macroData?.burstMode ?: state.loopMode
                )
            }
        }
    }

    /**
     * Prepares state for a new recording pass of the current macro.
     */
    fun prepareRecordData() {
        viewModelScope.launch {
            val current = _macroUIState.value
            // Built from the current macroData, which may be null.
            val editList = convertMacroDataToRecordingList(
                macroData = current.macroData,
                supportKeyList = current.supportKeyList
            )
            _macroUIState.update { state ->
                state.copy(
                    recordKeyLinearList2 = state.recordKeyLinearList,
                    editKeyLinearListCache = editList,
                    canUndoDragWhileRecording = false,
                    canRedoDragWhileRecording = false
                )
            }
            // Capture state is reset only after the edit cache is stored.
            resetMacroCaptureState()
        }
    }

    fun updateMacroRecordState(isRecording: Boolean) {
        // Runs in viewModelScope, so the state change happens after this call returns.
        viewModelScope.launch { updateMacroRecordStateJob(isRecording) }
    }
}
