/*
 * Returned from a DisposableEffect; Compose calls dispose when the effect leaves composition or
 * restarts, and that stops the key monitor.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

internal class StopKeyMonitorOnDispose(
    private val viewModel: GamepadSettingsViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopKeyMonitor()
    }
}
