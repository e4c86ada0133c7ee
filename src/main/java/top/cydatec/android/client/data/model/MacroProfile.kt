package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MacroProfile (
    val identifier: String,
    var name: String,
    var macroSteps: List<MacroStep>
) {
    /**
     * macroLength always equals the step count, so an empty profile yields empty data and length
     * 0.
     */
    fun toAPIMacroProfile(): APIMacroProfile {
        return APIMacroProfile(
            id = identifier,
            name = name,
            data = macroSteps.map { APIMacroStep(
                state = it.stepStateList,
                time = it.stepTime
            ) },
            macroLength = macroSteps.size
        )
    }
}
