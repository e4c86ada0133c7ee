/*
 * One serializable macro step, pairing a list of integer states with a Long step time.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MacroStep (
    val stepStateList: List<Int>,
    val stepTime: Long
)
