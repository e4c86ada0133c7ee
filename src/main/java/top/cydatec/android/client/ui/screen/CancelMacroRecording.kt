/*
 * Collapses the given sheet, then has the view model cancel macro recording once the suspending
 * collapse returns.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel

private suspend fun cancelMacroRecording(
    sheetState: BottomSheetState,
    viewModel: GMGamepadSettingsViewModel,
) {
    sheetState.collapse()
    viewModel.cancelMacroRecording()
}
