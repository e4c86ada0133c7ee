/*
 * Maps RGB lighting modes to their raw protocol values.
 */
package top.cydatec.android.client.data

enum class MTDRGBMode(val rawValue: Int) {
    OFF(0x00),
    RAINBOW(0x01),
    SOLID(0x02),
    SOLID_BREATHING(0x03),
    FLOWING(0x04);

    companion object {
        /**
         * Returns null for an unknown value instead of throwing.
         */
        fun fromRawValue(value: Int): MTDRGBMode? = entries.firstOrNull { it.rawValue == value }
    }
}
