/*
 * Turbo levels keyed by raw values 0 to 2; fromRawValue returns null for anything else.
 */
package top.cydatec.android.client.data

enum class MTDTurboLevel(val rawValue: Int) {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    companion object {
        fun fromRawValue(value: Int): MTDTurboLevel? = entries.firstOrNull { it.rawValue == value }
    }
}
