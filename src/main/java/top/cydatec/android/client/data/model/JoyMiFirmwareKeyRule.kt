/*
 * Associates a list of integer keys with a minimum firmware version.
 */
package top.cydatec.android.client.data.model

data class JoyMiFirmwareKeyRule(
    val minimumFirmwareVersion: Int,
    val keys: List<Int>
)
