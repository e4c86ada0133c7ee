package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel

internal class PrepareAndExpandMacroRecordingSheet(
    private val viewModel: GMGamepadSettingsViewModel,
    private val macroRecordingSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        // Preparation runs first, so the sheet expands only after prepareRecordData returns.
        viewModel.prepareRecordData()
        macroRecordingSheetState.expand()
    }
}
