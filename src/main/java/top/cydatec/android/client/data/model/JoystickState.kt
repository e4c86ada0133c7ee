/*
 * Maps joystick directions to integer codes, 0 for released and 1 to 8 clockwise from up, and
 * converts codes back to directions.
 */
package top.cydatec.android.client.data.model

/**
 * 摇杆方向状态枚举
 */
enum class JoystickState(val value: Int) {
    RELEASED(0),
    UP(1),
    RIGHT_UP(2),
    RIGHT(3),
    RIGHT_DOWN(4),
    DOWN(5),
    LEFT_DOWN(6),
    LEFT(7),
    LEFT_UP(8);

    companion object {
        /**
         * 根据 Int 值查找对应的方向状态，找不到时返回 RELEASED
         */
        fun fromInt(value: Int): JoystickState {
            // Scans all nine constants; an unmatched code such as 9 or -1 falls through to
            // RELEASED.
            for (state in values()) {
                if (state.value == value) return state
            }
            return RELEASED
        }
    }
}
