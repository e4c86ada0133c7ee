/*
 * Turbo modes keyed by raw values 0 to 2; fromRawValue returns null for any other value.
 */
package top.cydatec.android.client.data

enum class MTDTurboMode(val rawValue: Int) {
    OFF(0),
    MANUAL(1),
    AUTOMATIC(2);

    companion object {
        fun fromRawValue(value: Int): MTDTurboMode? = entries.firstOrNull { it.rawValue == value }
    }
}
