package top.cydatec.android.client.data

/**
 * USB HID Keyboard/Keypad 使用页的按键。修饰键没有 usageId，只占 fn 位掩码中的一位（与 HID 键盘报告首字节的
 * 位序相同）；普通键以 usage ID 写入 kb。
 */
enum class HidKeyboardKey(val usageId: Int?, val modifierBit: Int?, private val label: String) {
    LEFT_CTRL(null, 0x01, "L-Ctrl"),
    LEFT_SHIFT(null, 0x02, "L-Shift"),
    LEFT_ALT(null, 0x04, "L-Alt"),
    LEFT_GUI(null, 0x08, "L-Win"),
    RIGHT_CTRL(null, 0x10, "R-Ctrl"),
    RIGHT_SHIFT(null, 0x20, "R-Shift"),
    RIGHT_ALT(null, 0x40, "R-Alt"),
    RIGHT_GUI(null, 0x80, "R-Win"),
    A(0x04, null, "A"), B(0x05, null, "B"), C(0x06, null, "C"), D(0x07, null, "D"),
    E(0x08, null, "E"), F(0x09, null, "F"), G(0x0A, null, "G"), H(0x0B, null, "H"),
    I(0x0C, null, "I"), J(0x0D, null, "J"), K(0x0E, null, "K"), L(0x0F, null, "L"),
    M(0x10, null, "M"), N(0x11, null, "N"), O(0x12, null, "O"), P(0x13, null, "P"),
    Q(0x14, null, "Q"), R(0x15, null, "R"), S(0x16, null, "S"), T(0x17, null, "T"),
    U(0x18, null, "U"), V(0x19, null, "V"), W(0x1A, null, "W"), X(0x1B, null, "X"),
    Y(0x1C, null, "Y"), Z(0x1D, null, "Z"),
    NUM_1(0x1E, null, "1"), NUM_2(0x1F, null, "2"), NUM_3(0x20, null, "3"), NUM_4(0x21, null, "4"),
    NUM_5(0x22, null, "5"), NUM_6(0x23, null, "6"), NUM_7(0x24, null, "7"), NUM_8(0x25, null, "8"),
    NUM_9(0x26, null, "9"), NUM_0(0x27, null, "0"),
    ENTER(0x28, null, "Enter"), ESCAPE(0x29, null, "Esc"), BACKSPACE(0x2A, null, "Backspace"),
    TAB(0x2B, null, "Tab"), SPACE(0x2C, null, "Space"), MINUS(0x2D, null, "-"), EQUAL(0x2E, null, "="),
    LEFT_BRACKET(0x2F, null, "["), RIGHT_BRACKET(0x30, null, "]"), BACKSLASH(0x31, null, "\\"),
    SEMICOLON(0x33, null, ";"), APOSTROPHE(0x34, null, "'"), GRAVE(0x35, null, "`"),
    COMMA(0x36, null, ","), PERIOD(0x37, null, "."), SLASH(0x38, null, "/"), CAPS_LOCK(0x39, null, "Caps"),
    F1(0x3A, null, "F1"), F2(0x3B, null, "F2"), F3(0x3C, null, "F3"), F4(0x3D, null, "F4"),
    F5(0x3E, null, "F5"), F6(0x3F, null, "F6"), F7(0x40, null, "F7"), F8(0x41, null, "F8"),
    F9(0x42, null, "F9"), F10(0x43, null, "F10"), F11(0x44, null, "F11"), F12(0x45, null, "F12"),
    PRINT_SCREEN(0x46, null, "PrtSc"), SCROLL_LOCK(0x47, null, "ScrLk"), PAUSE(0x48, null, "Pause"),
    INSERT(0x49, null, "Ins"), HOME(0x4A, null, "Home"), PAGE_UP(0x4B, null, "PgUp"),
    DELETE(0x4C, null, "Del"), END(0x4D, null, "End"), PAGE_DOWN(0x4E, null, "PgDn"),
    RIGHT(0x4F, null, "→"), LEFT(0x50, null, "←"), DOWN(0x51, null, "↓"), UP(0x52, null, "↑");

    override fun toString(): String = label

    companion object {
        fun fromUsageId(usageId: Int): HidKeyboardKey? =
            entries.firstOrNull { it.usageId != null && it.usageId == usageId }

        /** 位掩码中每个置位对应的修饰键，按位序排列。 */
        fun modifiersFromBitmask(bitmask: Int): List<HidKeyboardKey> =
            entries.filter { key -> key.modifierBit?.let { bitmask and it != 0 } == true }

        /** 修饰键在前、普通键在后，以 "+" 连接；无法识别或为 0 的 usage 被忽略。 */
        fun formatKeyCombo(fn: Int, kb: List<Int>): String =
            (modifiersFromBitmask(fn) + kb.mapNotNull { fromUsageId(it) }).joinToString("+")
    }
}
