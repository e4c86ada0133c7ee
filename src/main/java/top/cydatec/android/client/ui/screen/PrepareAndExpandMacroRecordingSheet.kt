/*
 * Has a view model prepare record data and then expands the macro-recording sheet. The class takes
 * a GMGamepadSettingsViewModel, while the function takes a GamepadSettingsViewModel.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

internal class PrepareAndExpandMacroRecordingSheet(
    private val viewModel: GMGamepadSettingsViewModel,
    private val macroRecordingSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        // Runs before expand, so preparation has returned by the time the sheet starts opening.
        viewModel.prepareRecordData()
        macroRecordingSheetState.expand()
    }
}

suspend fun prepareAndExpandMacroRecordingSheet(
    viewModel: GamepadSettingsViewModel,
    state: BottomSheetState
) {
    viewModel.prepareRecordData()
    state.expand()
}
