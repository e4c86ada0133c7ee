/*
 * Hides the macro recording sheet, then updates the macro data and applies the macro settings
 * through the view model.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel

/**
 * 收起宏录制设置bottom sheet，更新宏数据并应用宏设置
 */
suspend fun collapseAndApplyMacroSettings(macroRecordingSheetState: BottomSheetState, viewModel: JoyMiV2GamepadSettingsViewModel) {
    // Collapse is awaited first, and the data is updated before the settings are applied.
    macroRecordingSheetState.collapse()
    // 更新宏数据
    viewModel.updateMacroData()
    // 应用宏设置
    viewModel.applyMacroSettings()
}
