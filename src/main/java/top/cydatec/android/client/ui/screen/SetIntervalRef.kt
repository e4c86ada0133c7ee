/*
 * Exposes the view model's interval setter, taking a Long index and nullable millisecond interval.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private fun setIntervalRef(viewModel: MTDMacroViewModel): (index: Long, newIntervalMs: Int?) -> Unit = viewModel::setInterval
