/*
 * Gives Compose a DisposableEffect cleanup that calls cancelEditing on the view model when the
 * effect is disposed.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

class CancelEditingOnDispose(
    private val model: MTDMacroViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls dispose when the effect leaves composition or its keys change.
        model.cancelEditing()
    }
}
