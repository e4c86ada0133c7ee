/*
 * Serializable pair of maxSteps and keys; neither has a default, so decoding needs both.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2MacroInfo(
    val maxSteps: Int,
    val keys: List<Int>
)
