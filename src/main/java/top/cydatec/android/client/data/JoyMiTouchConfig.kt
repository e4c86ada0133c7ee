/*
 * Holds one serializable key-to-touch mapping: a key code, a mode, an optional click count and
 * interval, an optional slide offset and a touch point, and turns the mode and offset into a short
 * display label.
 */
package top.cydatec.android.client.data

import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * 映射配置实体类
 */
@Serializable
data class JoyMiTouchConfig(
    val key: Int,
    /**
     * 0、1 单击 2 连点 3 滑动
     */
    val mode: Int,
    /**
     * 连点次数
     */
    var times: Int? = null,
    /**
     * 连点间隔
     */
    var period: Int? = null,
    /**
     * 横向滑动距离
     */
    var sidx: Int? = null,
    /**
     * 纵向滑动距离
     */
    var sidy: Int? = null,
    var x: Int = 0,
    var y: Int = 0
) {
    override fun toString(): String {
        // Any mode other than 0 to 3 gives an empty label.
        return when (mode) {
            0, 1 -> "Single Click"
            2 -> "Multi Click"
            3 -> {
                if (sidx == null && sidy == null) {
                    "Slide"
                } else if (sidx != null && sidy != null) {
                    // Ties go to the vertical branch, so sidx=3, sidy=-3 gives "Slide Up"; both
                    // zero gives "Slide".
                    if (abs(sidx!!) > abs(sidy!!)) {
                        if (sidx!! > 0) "Slide Right"
                        else if (sidx!! < 0) "Slide Left"
                        else "Slide"
                    } else {
                        if (sidy!! > 0) "Slide Down"
                        else if (sidy!! < 0) "Slide Up"
                        else "Slide"
                    }
                } else if (sidx != null) {
                    // Only the horizontal offset is set here.
                    if (sidx!! > 0) "Slide Right"
                    else if (sidx!! < 0) "Slide Left"
                    else "Slide"
                } else {
                    // Reaching this branch means sidy is the only non-null offset, so the
                    // assertion holds.
                    if (sidy!! > 0) "Slide Down"
                    else if (sidy!! < 0) "Slide Up"
                    else "Slide"
                }
            }
            else -> ""
        }
    }
}
