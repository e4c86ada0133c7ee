/*
 * Holds what one gamepad button draws: a name, an optional icon, a required background image and a
 * content offset, plus optional alternate values for its switched display.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset

/**
 * The alternate fields default to null, top-center alignment or zero offset, so a button needs
 * only its name and background image.
 */
data class GamepadKeyButtonType(
    val keyName: String,
    val keyIcon: Int? = null,
    val keyBgImage: Int,
    val keyContentOffset: Offset = Offset.Zero,
    //----------------------------------------------------
    // 切换按键的显示
    val changeKeyName: String? = null,
    val changeKeyIcon: Int? = null,
    val changeKeyBgImage: Int? = null,
    val changeKeyAlignment: Alignment = Alignment.TopCenter,
    val changeKeyOffset: Offset = Offset.Zero,
)
