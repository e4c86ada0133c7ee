/*
 * Turns JoyMi mouse, touch and media-key configurations into display text taken from Android
 * string resources. Each function is a pure lookup that needs a Context only to resolve the
 * strings. Media-key configs take this path: usage IDs are mapped to HidConsumerKey constants,
 * each constant is turned into its localized label, and the labels are joined with "+". Any
 * configuration that matches no case yields an empty string rather than null.
 */
package top.cydatec.android.client.data

import android.content.Context
import top.cydatec.android.client.R

object JoyMiConfigUtils {

    /**
     * Checks run in a fixed priority order: button, then wheel w, then x, then y, and the first
     * non-zero value wins. A null field counts as 0. Example: but=0, w=null, x=-3, y=5 gives "move
     * left", because x is checked before y. A but value other than 1 or 2 falls through to the
     * movement checks. If nothing is set, the result is "".
     */
    fun getMouseConfigDisplayText(context: Context, config: JoyMiMouseConfig): String {
        return when {
            config.but == 1 -> context.getString(R.string.text_left_mouse_button)
            config.but == 2 -> context.getString(R.string.text_right_mouse_button)
            (config.w ?: 0) > 0 -> context.getString(R.string.text_scroll_up)
            (config.w ?: 0) < 0 -> context.getString(R.string.text_scroll_down)
            (config.x ?: 0) > 0 -> context.getString(R.string.text_mouse_move_right)
            (config.x ?: 0) < 0 -> context.getString(R.string.text_mouse_move_left)
            (config.y ?: 0) > 0 -> context.getString(R.string.text_mouse_move_down)
            (config.y ?: 0) < 0 -> context.getString(R.string.text_mouse_move_up)
            else -> ""
        }
    }

    /**
     * Modes 0 and 1 share the single-click label, mode 2 is multi-click and mode 3 is a slide. Any
     * other mode yields "".
     */
    fun getTouchConfigDisplayText(context: Context, config: JoyMiTouchConfig): String {
        return when (config.mode) {
            0, 1 -> context.getString(R.string.text_touch_single_click)
            2 -> context.getString(R.string.text_touch_multi_click)
            3 -> {
                // Copying the values into local vals lets the nullable values be smart-cast to
                // non-null in the branches below.
                val sidx = config.sidx
                val sidy = config.sidy
                // With no direction data at all, the slide is shown without a direction.
                if (sidx == null && sidy == null) {
                    context.getString(R.string.text_touch_slide)
                } else if (sidx != null && sidy != null) {
                    // The axis with the larger magnitude decides the direction, and a tie goes to
                    // the vertical axis. Example: sidx=4, sidy=-4 is a tie, so sidy<0 gives "slide
                    // up"; sidx=-5, sidy=2 gives "slide left".
                    if (kotlin.math.abs(sidx) > kotlin.math.abs(sidy)) {
                        if (sidx > 0) {
                            context.getString(R.string.text_touch_slide_right)
                        } else if (sidx < 0) {
                            context.getString(R.string.text_touch_slide_left)
                        } else {
                            context.getString(R.string.text_touch_slide)
                        }
                    } else {
                        // Here sidy can be 0 only when sidx is also 0, and that case gives the
                        // plain slide label.
                        if (sidy > 0) {
                            context.getString(R.string.text_touch_slide_down)
                        } else if (sidy < 0) {
                            context.getString(R.string.text_touch_slide_up)
                        } else {
                            context.getString(R.string.text_touch_slide)
                        }
                    }
                } else if (sidx != null) {
                    if (sidx > 0) context.getString(R.string.text_touch_slide_right)
                    else if (sidx < 0) context.getString(R.string.text_touch_slide_left)
                    else context.getString(R.string.text_touch_slide)
                } else if (sidy != null) {
                    if (sidy > 0) context.getString(R.string.text_touch_slide_down)
                    else if (sidy < 0) context.getString(R.string.text_touch_slide_up)
                    else context.getString(R.string.text_touch_slide)
                } else {
                    context.getString(R.string.text_touch_slide)
                }
            }
            else -> ""
        }
    }

    /**
     * IDs are handled in the order consumerUsageIds yields them, and IDs with no HidConsumerKey
     * are dropped silently. For example, [0xE9, 0xCD] becomes the volume-up label, "+", then the
     * play/pause label. An empty list, or one with only unknown IDs, gives "".
     */
    fun getMediaKeyDisplayText(context: Context, config: JoyMiMediaKeyConfig): String {
        return config.consumerUsageIds()
            .mapNotNull { id -> HidConsumerKey.fromUsageId(id) }
            .joinToString("+") { key -> getMediaKeyDisplayText(context, key) }
    }

    /**
     * The when is exhaustive over HidConsumerKey, so adding a constant to the enum requires a
     * matching string resource and a branch here.
     */
    fun getMediaKeyDisplayText(context: Context, key: HidConsumerKey): String {
        return when (key) {
            HidConsumerKey.POWER -> context.getString(R.string.text_media_power)
            HidConsumerKey.MENU -> context.getString(R.string.text_media_menu)
            HidConsumerKey.MODE_STEP -> context.getString(R.string.text_media_mode_step)
            HidConsumerKey.KEYBOARD -> context.getString(R.string.text_media_keyboard)
            HidConsumerKey.HOME -> context.getString(R.string.text_media_home)
            HidConsumerKey.BACK -> context.getString(R.string.text_media_back)
            HidConsumerKey.CALCULATOR -> context.getString(R.string.text_media_calculator)
            HidConsumerKey.EMAIL_READER -> context.getString(R.string.text_media_email_reader)
            HidConsumerKey.LOCAL_BROWSER -> context.getString(R.string.text_media_local_browser)
            HidConsumerKey.PLAYER -> context.getString(R.string.text_media_player)
            HidConsumerKey.MUTE -> context.getString(R.string.text_media_mute)
            HidConsumerKey.VOLUME_UP -> context.getString(R.string.text_media_volume_up)
            HidConsumerKey.VOLUME_DOWN -> context.getString(R.string.text_media_volume_down)
            HidConsumerKey.PLAY_PAUSE -> context.getString(R.string.text_media_play_pause)
            HidConsumerKey.NEXT_TRACK -> context.getString(R.string.text_media_next_track)
            HidConsumerKey.PREVIOUS_TRACK -> context.getString(R.string.text_media_previous_track)
            HidConsumerKey.STOP -> context.getString(R.string.text_media_stop)
            HidConsumerKey.BRIGHTNESS_UP -> context.getString(R.string.text_media_brightness_up)
            HidConsumerKey.BRIGHTNESS_DOWN -> context.getString(R.string.text_media_brightness_down)
            HidConsumerKey.SLEEP -> context.getString(R.string.text_media_sleep)
        }
    }
}
