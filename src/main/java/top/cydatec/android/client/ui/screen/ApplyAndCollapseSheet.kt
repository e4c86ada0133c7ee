/*
 * Stops recording, applies the edits, then closes the editing sheet on success.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private suspend fun applyAndCollapseSheet(model: MTDMacroViewModel, sheet: BottomSheetState) {
    model.stopRecording()
    val job = model.apply()
    // Joining first means the error is read only after the apply job has finished.
    job.join()
    if (model.state.value.error == null) {
        model.finishEditing()
        sheet.collapse()
    }
}
