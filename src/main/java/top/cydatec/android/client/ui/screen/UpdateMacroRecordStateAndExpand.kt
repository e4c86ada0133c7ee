/*
 * Sets the view model's macro record state to true, then expands the given sheet. The state is
 * updated before the sheet starts to open.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

suspend fun updateMacroRecordStateAndExpand(
    viewModel: GamepadSettingsViewModel,
    state: BottomSheetState
) {
    viewModel.updateMacroRecordState(true)
    state.expand()
}
