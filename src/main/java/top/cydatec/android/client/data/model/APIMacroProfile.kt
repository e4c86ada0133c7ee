/*
 * Holds a macro profile decoded with kotlinx.serialization, mapping keys such as "id" and "steps"
 * to its fields, and converts it into MacroProfile.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class APIMacroProfile(
    @SerialName("id")
    val identifier: String,
    var name: String,
    @SerialName("steps")
    var macroSteps: List<APIMacroStep>,
    @SerialName("step_count")
    var stepCount: Int
) {
    /**
     * Maps each step to a MacroStep, keeping its order; stepCount is not passed on.
     */
    fun toMacroProfile(): MacroProfile =
        MacroProfile(
            identifier,
            name,
            macroSteps.map { step ->
                MacroStep(
                    step.stepStateList,
                    step.stepTime
                )
            }
        )
}
