/*
 * Turns integer battery codes into levels: codes 1 to 4 are the charging states and 5 to 8 are not
 * charging.
 */
package top.cydatec.android.client.data.model

enum class BatterLevel(val value: Int) {
    LEVEL_EMPTY_CHARGING(1),
    LEVEL_LOW_CHARGING(2),
    LEVEL_MID_CHARGING(3),
    LEVEL_FULL_CHARGING(4),

    LEVEL_EMPTY(5),
    LEVEL_LOW(6),
    LEVEL_MID(7),
    LEVEL_FULL(8);

    companion object {
        fun fromInt(value: Int): BatterLevel {
            // An unknown code such as 0 or 9 falls back to LEVEL_EMPTY instead of throwing.
            return BatterLevel.entries.find { it.value == value } ?: LEVEL_EMPTY
        }
    }
}
