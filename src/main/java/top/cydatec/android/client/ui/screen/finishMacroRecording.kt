/*
 * Collapses the recording sheet, then has the view model update and apply the macro data.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

internal suspend fun finishMacroRecording(
    macroRecordingSheetState: BottomSheetState,
    viewModel: GamepadSettingsViewModel
) {
    // 收起页面
    macroRecordingSheetState.collapse()

    // These run only after collapse returns, and the update comes before the apply.
    viewModel.updateMacroData()
    viewModel.applyMacroSettings()
}
