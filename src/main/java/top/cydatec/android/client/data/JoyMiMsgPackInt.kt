/*
 * Integer tagged with its MsgPack width; prints as e.g. UINT8(200).
 */
package top.cydatec.android.client.data

data class JoyMiMsgPackInt(val value: Int, val type: JoyMiMsgPackIntType) {
    override fun toString(): String {
        return "${type.name}($value)"
    }
}
