/*
 * When invoked, sets the view model's macro record state to true, and only after that expands the
 * macro-recording sheet.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel

internal class StartMacroRecordingAndExpand(
    private val viewModel: GMGamepadSettingsViewModel,
    private val macroRecordingSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        viewModel.updateMacroRecordState(true)
        macroRecordingSheetState.expand()
    }
}
