/*
 * Holds the integer codes for modes, turbo and macro triggers, remap types, map modes and mouse
 * report bits, which callers compare against and send. Key translation in both directions goes to
 * JoyMiSDKAdapter, and this object keeps no state of its own.
 */
package top.cydatec.android.client.data

import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey

object JoyMiV2Protocol {
    const val MODE_NULL = 0
    const val MODE_TURBO = 1
    const val MODE_MACRO = 3

    const val TURBO_OFF = 0
    const val TURBO_NORMAL = 1
    const val TURBO_AUTO = 2

    const val MACRO_TRIGGER_OFF = 0
    const val MACRO_TRIGGER_PRESS_ONCE = 1
    const val MACRO_TRIGGER_PRESS_LOOP = 2
    const val MACRO_TRIGGER_RELEASE_ONCE = 3
    const val MACRO_TRIGGER_RELEASE_LOOP = 4
    const val MACRO_TRIGGER_RELEASE_STOP = 5

    const val SLEEP_NEVER_SHUTDOWN_TIME = 65535

    const val REMAP_TYPE_NULL = 0
    const val REMAP_TYPE_GAMEPAD = 1
    const val REMAP_TYPE_KEYBOARD = 3
    const val REMAP_TYPE_MOUSE = 4
    const val REMAP_TYPE_CONSUMER = 5

    const val MAP_KEYBOARD_MODE = 0
    const val MAP_MOUSE_MODE = 1
    const val MAP_CONSUMER_MODE = 2
    const val MAP_TOUCH_MODE = 3
    const val MAP_GAMEPAD_MODE = 4
    const val MAP_PS4_MODE = 5
    const val MAP_SWITCH_MODE = 6
    const val MAP_XBOX_MODE = 7

    /**
     * Each mouse flag is a distinct single bit, so flags combine with OR and are tested with AND.
     */
    const val MOUSE_LEFT_BIT = 0x01
    const val MOUSE_RIGHT_BIT = 0x02
    const val MOUSE_MIDDLE_BIT = 0x04
    const val MOUSE_SIDE_DOWN_BIT = 0x08
    const val MOUSE_SIDE_UP_BIT = 0x10
    const val MOUSE_WHEEL_BIT = 0x20
    const val MOUSE_X_BIT = 0x40
    const val MOUSE_Y_BIT = 0x80
    /**
     * Covers the five button bits 0x01 through 0x10. For example, 0x41 & 0x1f gives 0x01, which
     * drops the X bit.
     */
    const val MOUSE_BUTTON_MASK = 0x1f

    /**
     * Only four of the eight map modes are listed, with gamepad first. The touch, PS4, Switch and
     * Xbox modes are left out.
     */
    val configurableRemapModes = listOf(MAP_GAMEPAD_MODE, MAP_KEYBOARD_MODE, MAP_MOUSE_MODE, MAP_CONSUMER_MODE)

    // SDK key values accepted as gamepad keys
    val validGamepadKeys: List<Int> = listOf(
        0, 1, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 16, 17, 18, 19, 22, 23, 24, 25, 26, 27, 28
    )

    // SDK key values that can carry a macro
    val supportedMacroKeys: List<Int> = listOf(23, 24, 25, 26, 27, 28)

    /**
     * A null from the adapter passes straight through to the caller, as does a null in
     * toGamepadKey.
     */
    fun toSdkKey(key: GamepadKey): Int? = JoyMiSDKAdapter.convertToSdkKeyValue(key)

    fun toGamepadKey(key: Int): GamepadKey? = JoyMiSDKAdapter.convertToGamepadKey(key)
}
