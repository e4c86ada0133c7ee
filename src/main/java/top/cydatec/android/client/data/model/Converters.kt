/*
 * Lets Room store a MacroStep list in one text column by turning it into JSON and back.
 */
package top.cydatec.android.client.data.model

import androidx.room.TypeConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Converters {
    @TypeConverter
    fun fromMacroStepList(value: List<MacroStep>): String = Json.encodeToString(value)

    /**
     * Decoding throws if the stored text is not valid MacroStep list JSON.
     */
    @TypeConverter
    fun toMacroStepList(value: String): List<MacroStep> = Json.decodeFromString(value)
}
