/*
 * Lists the configuration categories that a settings tab can represent.
 */
package top.cydatec.android.client.ui.components

/**
 * 游戏配置页的Tab类型枚举
 */
enum class GamepadTabType {
    KEY,
    JOYSTICK,
    TRIGGER,
    MACRO,
    TURBO,
    LIGHT,
    OTHERS,
    KEYBOARD,
    MOUSE,
    FUNCTION,
    TOUCH
}
