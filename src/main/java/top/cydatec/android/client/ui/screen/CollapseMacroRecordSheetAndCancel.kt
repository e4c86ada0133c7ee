/*
 * Collapses the macro recording bottom sheet, then cancels the view model's macro recording once
 * that suspending collapse call returns.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

internal suspend fun collapseMacroRecordSheetAndCancel(
    macroRecordingSheetState: BottomSheetState,
    viewModel: GamepadSettingsViewModel
) {
    macroRecordingSheetState.collapse()
    viewModel.cancelMacroRecording()
}
