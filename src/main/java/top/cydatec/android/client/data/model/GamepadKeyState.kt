/*
 * Maps button states to integer codes 0 and 1.
 */
package top.cydatec.android.client.data.model

/**
 * 游戏手柄按键状态枚举
 */
enum class GamepadKeyState(val value: Int) {
    RELEASED(0),    // 按键释放状态
    PRESSED(1);     // 按键按下状态

    companion object {
        fun fromInt(value: Int): GamepadKeyState {
            // Unknown codes fall back to RELEASED, so fromInt(5) returns RELEASED.
            return values().find { it.value == value } ?: RELEASED
        }
    }
}
