/*
 * Both overloads follow the same order: collapse the profiles sheet, then pass the chosen profile
 * to the view model as its current macro selection.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

/**
 * Private overload taking the GM view model; only code in this file can call it.
 */
private suspend fun selectMacroProfile(
    sheetState: BottomSheetState,
    viewModel: GMGamepadSettingsViewModel,
    profile: MacroProfile,
) {
    sheetState.collapse()
    viewModel.updateCurrentMacroSelectProfile(profile)
}

/**
 * Internal overload taking the general settings view model, callable anywhere in the module.
 */
internal suspend fun selectMacroProfile(
    macroProfilesSheetState: BottomSheetState,
    viewModel: GamepadSettingsViewModel,
    profile: MacroProfile
) {
    macroProfilesSheetState.collapse()
    viewModel.updateCurrentMacroSelectProfile(profile)
}
