/*
 * Exposes the view model's start-recording action as a no-argument function.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private fun startRecordingRef(viewModel: MTDMacroViewModel): () -> Unit = viewModel::startRecording
