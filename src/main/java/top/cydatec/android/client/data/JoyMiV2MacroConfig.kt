/*
 * Serializable macro settings; only key is required when decoding, while the others default to
 * zero or no steps.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2MacroConfig(
    val key: Int,
    val triggerType: Int = 0,
    val cycleTime: Int = 0,
    val steps: List<JoyMiV2MacroStep> = emptyList()
)
