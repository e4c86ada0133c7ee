/*
 * The vid and pid strings that the capability rules match against.
 */
package top.cydatec.android.client.data.model

object JoyMiPocketMiniProduct {
    const val VID = "1000"
    const val PID = "2000"
}
