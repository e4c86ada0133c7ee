/*
 * Runs the JoyMi v2 protocol diagnostic, streaming each reported line into the log state and then
 * showing the returned result.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiV2ProtocolDiagnostic

internal suspend fun runV2ProtocolDiagnostic(
    isV2ProtocolTesting: MutableState<Boolean>,
    v2ProtocolLogUi: MutableState<String>
) {
    isV2ProtocolTesting.value = true
    v2ProtocolLogUi.value = "Running JoyMi v2 protocol diagnostic..."
    try {
        val result = JoyMiV2ProtocolDiagnostic.runAll { line ->
            v2ProtocolLogUi.value = line
        }
        v2ProtocolLogUi.value = result
    } finally {
        isV2ProtocolTesting.value = false
    }
}
