/*
 * Exposes the view model's stop-recording action as a no-argument function.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private fun stopRecordingRef(viewModel: MTDMacroViewModel): () -> Unit = viewModel::stopRecording
