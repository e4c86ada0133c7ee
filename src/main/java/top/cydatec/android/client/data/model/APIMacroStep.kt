/*
 * One serializable macro step, with Int states and a Long duration, both copied by
 * APIMacroProfile.toMacroProfile.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class APIMacroStep(
    @SerialName("step_list")
    val stepStateList: List<Int>,
    @SerialName("duration")
    val stepTime: Long
)
