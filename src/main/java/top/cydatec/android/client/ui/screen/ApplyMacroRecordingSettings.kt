/*
 * Closes the macro sheet, then updates the macro data before applying the macro settings, once the
 * suspending collapse returns.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel

internal suspend fun applyMacroRecordingSettings(
    sheetState: BottomSheetState,
    viewModel: GMGamepadSettingsViewModel,
) {
    sheetState.collapse()
    viewModel.updateMacroData()
    viewModel.applyMacroSettings()
}
