/*
 * Decodes integer device-mode codes into entries and renders each entry as a localized label:
 * fromInt maps a raw code, then getModeText needs a Context to resolve the string.
 */
package top.cydatec.android.client.data.model

import android.content.Context
import top.cydatec.android.client.R

enum class DeviceMode(val value: Int) {
    MODE_UNKNOWN(-1),
    MODE_NORMAL_ANDROID(0),
    MODE_ANDROID(1),
    MODE_XBOX(2),
    MODE_SWITCH(6),
    MODE_ANDROID_DIRECT(7),
    MODE_IOS_DIRECT(8),
    MODE_GMACRO_GAMEPAD(0x84),
    MODE_GMACRO_TOUCH(0x80);

    /**
     * Three Android entries share one label, and MODE_UNKNOWN yields an empty string, so the text
     * alone cannot tell those entries apart.
     */
    fun getModeText(context: Context): String {
        return when (this) {
            MODE_NORMAL_ANDROID -> context.getString(R.string.text_mode_android)
            MODE_ANDROID -> context.getString(R.string.text_mode_android)
            MODE_XBOX -> context.getString(R.string.text_mode_xbox)
            MODE_SWITCH -> context.getString(R.string.text_mode_switch)
            MODE_ANDROID_DIRECT -> context.getString(R.string.text_mode_android)
            MODE_IOS_DIRECT -> context.getString(R.string.text_mode_ios)
            MODE_GMACRO_GAMEPAD -> context.getString(R.string.text_gamepad_mode_title)
            MODE_GMACRO_TOUCH -> context.getString(R.string.text_screen_mapping_mode_title)
            MODE_UNKNOWN -> ""
        }
    }

    companion object {
        fun fromInt(value: Int): DeviceMode {
            // Linear scan over entries: 0x84 (132) gives MODE_GMACRO_GAMEPAD, while an unlisted
            // code such as 3 falls back to MODE_UNKNOWN.
            return DeviceMode.entries.firstOrNull { it.value == value } ?: MODE_UNKNOWN
        }
    }
}
