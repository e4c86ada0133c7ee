/*
 * Lists gamepad keys with the numeric codes that identify them, and maps each key to icons, a
 * display label and back-key status. Icons are found by reflection on the drawable resource class
 * using the raw value, so a key with no matching drawable throws NoSuchFieldException. fromInt
 * turns a raw code back into a key.
 */
package top.cydatec.android.client.data.model

import top.cydatec.android.client.R

enum class GamepadKey(val rawValue: Int) {
    A(1), B(2), X(3), Y(4),
    L1(5), R1(6), L2(7), R2(8),
    Select(9), Start(10), L3(11), R3(12),
    Down(13), Up(14), Right(15), Left(16),
    Home(17), L3D(18), R3D(19), L4(20), R4(21), L5(22), R5(23),
    Sensor(92), Minus(93), Plus(94), CAP(95), Turbo(96), ML(97), MR(98), Mode(99), Fn(100), SL(101), SR(102),
    M1(103), M2(104), M3(105), M4(106), M5(107), M6(108), C(109);

    // Drawable resources are looked up by name from the raw key value.
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun icon(): Int {
        // getInt(null) reads the static resource id; for example, Sensor(92) looks up
        // gamepad_key_92.
        return R.drawable::class.java.getField("gamepad_key_$rawValue").getInt(null)
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun redIcon(): Int {
        return R.drawable::class.java.getField("gamepad_key_red_$rawValue").getInt(null)
    }

    /**
     * Shoulder, trigger, M1 to M4, ML, MR, SL and SR count as back keys; L4, R4, L5, R5, M5 and M6
     * do not.
     */
    val isBackKey: Boolean
        get() = when (this) {
            L1, L2, R1, R2, M1, M2, M3, M4, ML, MR, SL, SR -> true
            else -> false
        }

    /**
     * Only the four shoulder and trigger keys change label with layout; for example, L2 shows LT
     * in the Xbox layout and ZL otherwise.
     */
    fun toString(isXboxLayout: Boolean): String {
        return when (this) {
            L1 -> if (isXboxLayout) "LB" else "L"
            L2 -> if (isXboxLayout) "LT" else "ZL"
            R1 -> if (isXboxLayout) "RB" else "R"
            R2 -> if (isXboxLayout) "RT" else "ZR"
            M1 -> "M1"
            M2 -> "M2"
            M3 -> "M3"
            M4 -> "M4"
            ML -> "ML"
            MR -> "MR"
            SL -> "SL"
            SR -> "SR"
            A -> "A"
            B -> "B"
            X -> "X"
            Y -> "Y"
            Select -> "Select"
            Start -> "Start"
            L3 -> "L3"
            R3 -> "R3"
            Down -> "下"
            Up -> "上"
            Right -> "右"
            Left -> "左"
            Home -> "Home"
            // L3D and R3D show the same labels as L3 and R3.
            L3D -> "L3"
            R3D -> "R3"
            L4 -> "L4"
            R4 -> "R4"
            L5 -> "L5"
            R5 -> "R5"
            Minus -> "-"
            Plus -> "+"
            C -> "C"
            CAP -> "CAPTURE"
            M5 -> "M5"
            M6 -> "M6"
            Mode -> "Mode"
            Fn -> "Fn"
            Sensor -> "Sensor"
            Turbo -> "Turbo"
        }
    }

    companion object {
        fun fromInt(value: Int): GamepadKey? {
            // Scans the keys in order and returns null for a code with no key, such as 24.
            return values().find { it.rawValue == value }
        }
    }
}
