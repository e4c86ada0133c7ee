/*
 * Maps turbo speed levels to raw integer values, with a lookup from a raw value and a fixed
 * frequency label for each level.
 */
package top.cydatec.android.client.data.model

enum class TurboSpeed(val rawValue: Int) {
    S1(1000),
    S2(500),
    S3(330),
    S4(250),
    S5(200),
    S6(160),
    S7(140),
    S8(120),
    S9(110),
    S10(100),
    S11(90),
    S12(80),
    S13(70),
    S14(60),
    S15(50),
    S16(40),
    S17(30);

    companion object {
        /**
         * An exact match is required: fromInt(250) gives S4, while an unknown value such as 0
         * falls back to S1.
         */
        fun fromInt(value: Int): TurboSpeed =
            entries.find { it.rawValue == value } ?: S1
    }

    // 转频率
    fun toHz(
    ): String {
        // The labels are literal strings, not computed from rawValue. Because this exhaustive when
        // is an expression, any new entry fails to compile until it has a branch here.
        return when (this) {
            S1 -> "1"
            S2 -> "2"
            S3 -> "3"
            S4 -> "4"
            S5 -> "5"
            S6 -> "6"
            S7 -> "7"
            S8 -> "8"
            S9 -> "9"
            S10 -> "10"
            S11 -> "11"
            S12 -> "12"
            S13 -> "14"
            S14 -> "17"
            S15 -> "20"
            S16 -> "25"
            S17 -> "33"
        }
    }


}
