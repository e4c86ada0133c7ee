/*
 * Recognizes the Joy-Con by vendor and product id, ignoring case; null ids never match.
 */
package top.cydatec.android.client.data.model

/** Joy-Con 控制器的 VID/PID。 */
object JoyconProduct {
    const val VID: String = "1013"
    const val PID: String = "3002"

    fun isJoycon(vid: String?, pid: String?): Boolean = vid.equals(VID, ignoreCase = true) && pid.equals(PID, ignoreCase = true)
}
