/*
 * Signed and unsigned 8- and 16-bit widths for JoyMiMsgPackInt.
 */
package top.cydatec.android.client.data

enum class JoyMiMsgPackIntType {
    INT8, UINT8, INT16, UINT16,
}
