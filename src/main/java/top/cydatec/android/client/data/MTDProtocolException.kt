/*
 * Defines a closed set of MTD protocol errors, each with a Chinese message built from its fields.
 * Singletons cover malformed frames, headers and advertisements, while data classes keep the
 * values involved, so callers can match every case with `when`.
 */
package top.cydatec.android.client.data

sealed class MTDProtocolException(message: String) : Exception(message) {

    data object InvalidFrame : MTDProtocolException("MTD 数据帧格式无效")

    data object InvalidHeader : MTDProtocolException("MTD 数据帧头无效")

    data object InvalidAdvertisement : MTDProtocolException("MTD 广播数据格式无效")

    data class InvalidLength(val expected: Int, val actual: Int) :
        MTDProtocolException("MTD 数据长度不匹配（期望 $expected，实际 $actual）")

    data class PacketTooLarge(val length: Int) :
        MTDProtocolException("MTD 数据包超过协议限制（$length 字节）")

    /**
     * When `actual` is null, the message shows 未知 in place of a hex code.
     */
    data class UnexpectedCommand(
        val expected: MTDCommand,
        val actual: MTDCommand?,
    ) : MTDProtocolException(
        "MTD 应答命令不匹配（期望 ${expected.hexString}，实际 ${actual?.hexString ?: "未知"}）"
    )

    data class InvalidPayload(val command: MTDCommand) :
        MTDProtocolException("MTD 命令 ${command.hexString} 的数据格式无效")

    /**
     * Uses the result code's own description as the message text.
     */
    data class DeviceRejected(val result: MTDResultCode) :
        MTDProtocolException(result.description)

    /**
     * Prints the value as two uppercase hex digits, so 5 becomes 0x05; values above 0xFF print
     * more digits.
     */
    data class UnknownDeviceResult(val value: Int) :
        MTDProtocolException("设备返回未知错误码：0x%02X".format(value))

    data class ValueOutOfRange(val field: String) :
        MTDProtocolException("MTD 参数超出范围：$field")
}
