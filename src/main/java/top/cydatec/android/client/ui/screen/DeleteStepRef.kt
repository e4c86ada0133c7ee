/*
 * Exposes the view model's step deletion as a function taking a step index.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private fun deleteStepRef(viewModel: MTDMacroViewModel): (index: Int) -> Unit = viewModel::deleteStep
