package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

class GMGamepadSettingsViewModel(
    private val gMacroProfileRepository: GMacroProfileRepository
) : ViewModel() {

    companion object {
        private const val TAG = "GMGamepadSettingsViewModel"
        private const val MIN_MACRO_STEP_KEEP_TIME = 20
        private const val MAX_MACRO_STEP_KEEP_TIME = 60_000
        private const val MIN_MACRO_STEP_INTERVAL_TIME = 0
    }

    private val _macroUIState = MutableStateFlow(GMMacroSettingState())


    fun applyMacroSettings() {
        viewModelScope.launch {
            applyMacroSettingsInternal()
        }
    }

    private suspend fun applyMacroSettingsInternal(): Boolean {
        val state = _macroUIState.value
        val payloads = buildMacroWritePayloads(state)
        // With nothing to write, this counts as success and the state is not touched.
        if (payloads.isEmpty()) {
            Log.w(TAG, "applyMacroSettings: no macro entries to write")
            return true
        }
        return try {
            var success = true
            val updatedMacroDataMap = state.macroDataMap.toMutableMap()

            payloads.forEach { payload ->
                if (!success) return@forEach

                val transmissionSteps = buildMacroTransmissionSteps(payload.macroData, payload.supportKeys)

                // The queue number is the step's position, so a skipped step with no child keys
                // still uses up its number.
                transmissionSteps.forEachIndexed { stepIndex, step ->
                    if (!success) return@forEachIndexed

                    // Keep time is forced into 20..60000, so 5 becomes 20 and 70000 becomes 60000;
                    // a negative interval becomes 0.
                    val clampedKeepTime = step.keepTime.coerceIn(
                        MIN_MACRO_STEP_KEEP_TIME,
                        MAX_MACRO_STEP_KEEP_TIME
                    )
                    val clampedIntervalTime = step.intervalTime.coerceAtLeast(MIN_MACRO_STEP_INTERVAL_TIME)

                    if (step.childKeys.isNotEmpty()) {
                        val ok = gMacroProfileRepository.setMacroKey(
                            macroOwnerKey = payload.keyCode,
                            queueNumber = stepIndex,
                            burstMode = payload.macroData.burstMode ?: 0,
                            keepTime = clampedKeepTime,
                            intervalTime = clampedIntervalTime,
                            childKeys = step.childKeys
                        )
                        if (!ok) {
                            success = false
                            Log.e(
                                TAG,
                                "applyMacroSettings: setMacroKey failed at macro ${payload.keyCode}, step $stepIndex"
                            )
                        }
                    }
                }

                if (success) {
                    val ok = gMacroProfileRepository.setMacroCycleTime(
                        macroOwnerKey = payload.keyCode,
                        cycleTime = payload.macroData.cycleTime ?: 0
                    )
                    if (!ok) {
                        success = false
                        Log.e(
                            TAG,
                            "applyMacroSettings: setMacroCycleTime failed for macro ${payload.keyCode}"
                        )
                    }
                }

                if (success) {
                    // Only macros whose steps and cycle time were all written go into the new map.
                    updatedMacroDataMap[payload.type] = payload.macroData.clone()
                }
            }

            // After any failure the state is left unchanged, even though earlier macros may
            // already have been written.
            if (success) {
                // The selection comes from the snapshot taken before the writes, not from the
                // state current when they finish.
                val selectedType = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.first
                // Retries until no other update slipped in between reading and writing, so
                // concurrent changes to other fields of the state are kept.
                while (true) {
                    val current = _macroUIState.value
                    // If nothing is selected or the selected type has no entry, the current values
                    // are kept.
                    val selectedMacroData = selectedType
                        ?.let { updatedMacroDataMap[it] }
                        ?.clone()
                        ?: current.macroData
                    val selectedOriginalMacroData = selectedType
                        ?.let { updatedMacroDataMap[it] }
                        ?.clone()
                        ?: current.originalMacroData

                    if (_macroUIState.compareAndSet(
                            current,
                            current.copy(
                                isMacroEnabled = false,
                                macroData = selectedMacroData,
                                originalMacroData = selectedOriginalMacroData,
                                macroDataMap = updatedMacroDataMap
                            )
                        )
                    ) {
                        break
                    }
                }
            }

            success
        } catch (exception: Exception) {
            Log.e(TAG, "applyMacroSettings: error while writing macro data", exception)
            false
        }
    }

    fun resetMacroSettings() {
        viewModelScope.launch {
            val state = _macroUIState.value

            // Reset only changes local state; each type's default stores its own segment index in
            // cacheKeys.
            val defaultMacroDataMap = state.macroKeyIndexes.associate { (type, segmentIndex) ->
                type to MacroData(
                    macroKeys = emptyList(),
                    cacheKeys = segmentIndex,
                    loopMode = 0,
                    burstMode = 1,
                    cycleTime = 0
                )
            }

            val selectedType = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.first
            // With no valid selection, both macroData and originalMacroData become null.
            val selectedDefaultMacroData = selectedType?.let { type ->
                defaultMacroDataMap[type]
            }

            while (true) {
                val current = _macroUIState.value
                if (
                    _macroUIState.compareAndSet(
                        current,
                        current.copy(
                            isMacroEnabled = true,
                            childKeyList = emptyList(),
                            supportKeyList = emptyList(),
                            selectedKeyList = emptyList(),
                            isPlaying = false,
                            macroData = selectedDefaultMacroData,
                            originalMacroData = selectedDefaultMacroData,
                            macroDataMap = defaultMacroDataMap
                        )
                    )
                ) {
                    break
                }
            }
        }
    }


}
