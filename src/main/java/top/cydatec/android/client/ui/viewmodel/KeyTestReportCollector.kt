/*
 * Receives key test reports from a flow and, while the view model's macro state is recording,
 * converts each report into gamepad key infos and passes them to the view model's record list
 * parser.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2KeyTestReport

internal class KeyTestReportCollector(
    private val viewModel: JoyMiV2GamepadSettingsViewModel
) : FlowCollector<JoyMiV2KeyTestReport> {
    override suspend fun emit(value: JoyMiV2KeyTestReport) {
        // The state is read fresh for every report, so a recording toggle takes effect on the next
        // emission.
        val state = viewModel.macroUIState.value
        // Reports that arrive while not recording are dropped, not buffered.
        if (!state.isRecording) return

        val recordList =
            JoyMiV2Adapter.keyTestReportToGamepadKeyInfos(value, state.supportKeyList)
        viewModel.parseKeyListIntoRecordList(recordList)
    }
}
