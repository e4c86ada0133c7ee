package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel

/**
 * Collapses first, and the profile update runs only after collapse() returns.
 */
private suspend fun selectMacroProfile(
    sheetState: BottomSheetState,
    viewModel: GMGamepadSettingsViewModel,
    profile: MacroProfile,
) {
    sheetState.collapse()
    viewModel.updateCurrentMacroSelectProfile(profile)
}
