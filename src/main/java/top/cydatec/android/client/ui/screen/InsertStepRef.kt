/*
 * Exposes the view model's step insertion as a function taking gamepad key states and an optional
 * target index.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private fun insertStepRef(viewModel: MTDMacroViewModel): (states: List<Pair<GamepadKey, MacroKeyState>>, atIndex: Int?) -> Unit = viewModel::insertStep
