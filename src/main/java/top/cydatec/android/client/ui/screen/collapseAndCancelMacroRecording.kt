/*
 * Hides the macro recording sheet, then cancels the recording through the view model.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel

/**
 * 收起宏录制设置bottom sheet，取消录制
 */
suspend fun collapseAndCancelMacroRecording(macroRecordingSheetState: BottomSheetState, viewModel: JoyMiV2GamepadSettingsViewModel) {
    // Cancelling runs only after the suspending collapse returns.
    macroRecordingSheetState.collapse()
    // 取消录制
    viewModel.cancelMacroRecording()
}
