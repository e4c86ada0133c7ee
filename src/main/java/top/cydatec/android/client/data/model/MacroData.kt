/*
 * Serializable macro record; the step list defaults to empty, and cycleTime and burstMode may be
 * null.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MacroData(
    val macroData: List<MacroStep> = emptyList(),
    val macroIndex: Int,
    val cycleTime: Int? = null,
    val burstMode: Int? = null,
    val stepNumber: Int
)
