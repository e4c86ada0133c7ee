/*
 * Maps GMacro gamepad mode codes to modes, and unknown codes fall back to Macro.
 */
package top.cydatec.android.client.data

/**
 * GMacro设备游戏模式
 */
enum class GMacroGamepadMode(val value: Int) {
    Macro(0x84),
    Touch(0x80);
    
    companion object {
        fun fromInt(value: Int): GMacroGamepadMode {
            return entries.find { it.value == value } ?: Macro
        }
    }
}
