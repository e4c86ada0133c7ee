/*
 * Maps each side to its string; fromValue returns null when no side's string matches.
 */
package top.cydatec.android.client.data.repositories

enum class GamepadKeySide(val value: String) {
    FRONT("front"),
    BACK("back"),
    TOP("top");

    companion object {
        fun fromValue(value: String): GamepadKeySide? =
            entries.find { it.value == value }
    }
}
