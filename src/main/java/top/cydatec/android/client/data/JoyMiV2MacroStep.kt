/*
 * Serializable record of one macro step: two millisecond timings and the key codes.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2MacroStep(
    val intervalMs: Long,
    val durationMs: Long,
    val keys: List<Int>
)
