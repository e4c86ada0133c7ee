/*
 * Names the Joy-Con side, serialized as "l" or "r", read from a stored value or a Bluetooth name.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JoyconSide(
    val value: String,
) {
    @SerialName("l")
    LEFT("l"),

    @SerialName("r")
    RIGHT("r"),
    ;

    companion object {
        /**
         * Compares ignoring case; a null or unknown value gives null.
         */
        fun fromValue(value: String?): JoyconSide? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }

        /**
         * The name is trimmed and uppercased, and a trailing "(L)" or "(R)" is checked before a
         * bare last letter. Example: "Joy-Con (L) " gives LEFT, any name ending in R gives RIGHT,
         * and a null or empty name gives null.
         */
        fun fromBluetoothName(name: String?): JoyconSide? {
            val normalized = name?.trim()?.uppercase().orEmpty()
            return when {
                normalized.contains(Regex("""\(L\)\s*$""")) -> LEFT
                normalized.contains(Regex("""\(R\)\s*$""")) -> RIGHT
                normalized.endsWith("L") -> LEFT
                normalized.endsWith("R") -> RIGHT
                else -> null
            }
        }
    }
}
