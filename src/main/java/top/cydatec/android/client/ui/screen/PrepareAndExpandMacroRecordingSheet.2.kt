package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

suspend fun prepareAndExpandMacroRecordingSheet(
    viewModel: GamepadSettingsViewModel,
    state: BottomSheetState
) {
    // Record data is prepared before the sheet starts expanding.
    viewModel.prepareRecordData()
    state.expand()
}
