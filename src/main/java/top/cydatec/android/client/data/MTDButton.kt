/*
 * Button codes, with lists that fix the order buttons appear in for remapping and turbo, and a
 * lookup from raw codes.
 */
package top.cydatec.android.client.data

enum class MTDButton(
    val rawValue: Int,
) {
    /**
     * RELEASED and DISABLED are codes outside the 0x10..0x24 button range and appear in neither
     * list.
     */
    RELEASED(0x00),
    L(0x10),
    MINUS(0x11),
    UP(0x12),
    DOWN(0x13),
    LEFT(0x14),
    RIGHT(0x15),
    ZL(0x16),
    CAPTURE(0x17),
    LEFT_STICK(0x18),
    PLUS(0x19),
    R(0x1A),
    A(0x1B),
    B(0x1C),
    X(0x1D),
    Y(0x1E),
    ZR(0x1F),
    C(0x20),
    RIGHT_STICK(0x21),
    HOME(0x22),
    LEFT_SETTING(0x23),
    RIGHT_SETTING(0x24),
    DISABLED(0xFF),
    ;

    companion object {
        /**
         * Holds the 21 physical buttons in ascending raw value order, 0x10 through 0x24.
         */
        val mappingOrder = listOf(
            L,
            MINUS,
            UP,
            DOWN,
            LEFT,
            RIGHT,
            ZL,
            CAPTURE,
            LEFT_STICK,
            PLUS,
            R,
            A,
            B,
            X,
            Y,
            ZR,
            C,
            RIGHT_STICK,
            HOME,
            LEFT_SETTING,
            RIGHT_SETTING,
        )

        // 连发固定顺序：上、下、左、右、L、ZL、A、B、X、Y、R、ZR。
        val turboOrder = listOf(
            UP,
            DOWN,
            LEFT,
            RIGHT,
            L,
            ZL,
            A,
            B,
            X,
            Y,
            R,
            ZR,
        )

        /**
         * Linear scan over all entries; returns null for any code without an entry, such as 0x25.
         */
        fun fromRawValue(value: Int): MTDButton? = entries.firstOrNull { it.rawValue == value }
    }
}
