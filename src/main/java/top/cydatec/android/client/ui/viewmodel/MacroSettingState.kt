/*
 * Holds the macro settings screen's state in one data class: the keys and key positions to choose
 * from, the recording flags and recorded steps, step limits, the current and original macro data,
 * the selected profile, dialog and loading flags, and an optional callback for an over-long step.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * Every property has a default, so MacroSettingState() starts with empty lists and maps, null
 * data, false flags and segment index 0. copy() is shallow, so copies share the same list and map
 * instances.
 */
data class MacroSettingState(
    var isMacroChanged: Boolean = false,
    var selectedSegmentIndex: Int = 0,
    var supportKeyList: List<GamepadKey> = listOf(),
    var recordKeyLinearList: List<MacroRecordLinearData> = listOf(),
    var isRecording: Boolean = false,
    var recordingKeyList: List<MacroStepInfo> = listOf(),
    var recordingKeyLinearList: List<MacroRecordLinearData> = listOf(),
    var macroKeyIndexes: List<Pair<MacroKeyType, Int>> = listOf(),
    var maximumSteps: List<Int> = listOf(),
    var isMaximumStepReached: Boolean = false,
    var macroData: MacroData? = null,
    var originalMacroData: MacroData? = null,
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = mapOf(),
    var selectedProfile: MacroProfile? = null,
    var isDialogVisible: Boolean = false,
    var isLoading: Boolean = false,
    var isSelectExistingProfile: Boolean = false,
    var onMacroStepTooLong: (() -> Unit)? = null
)
