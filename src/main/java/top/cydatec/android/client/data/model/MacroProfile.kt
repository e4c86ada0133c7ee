/*
 * Holds a named list of macro steps as a Room row keyed by identifier, also serializable, and maps
 * it to the API shape by copying each step's fields.
 */
package top.cydatec.android.client.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity
data class MacroProfile (
    @PrimaryKey val identifier: String,
    var name: String,
    var macroSteps: List<MacroStep>
) {
    /**
     * stepCount follows the list size, so three steps send 3 and an empty list sends 0.
     */
    fun toAPIMacroProfile(): APIMacroProfile {
        return APIMacroProfile(
            identifier = identifier,
            name = name,
            macroSteps = macroSteps.map { APIMacroStep(
                stepStateList = it.stepStateList,
                stepTime = it.stepTime
            ) },
            stepCount = macroSteps.size
        )
    }
}
