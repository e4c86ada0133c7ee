/*
 * Binds stopRecording on the given view model into a no-argument callback.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private fun stopRecordingAltRef(viewModel: MTDMacroViewModel): () -> Unit = viewModel::stopRecording
