/*
 * Holds one decoded device reply; validated checks its result byte first, then its command, throws
 * MTDProtocolException on either mismatch, and otherwise returns the same frame so calls can be
 * chained.
 */
package top.cydatec.android.client.data

data class MTDResponseFrame(
    val mode: Int,
    val communication: Int,
    val resultByte: Int,
    val command: MTDCommand?,
    val payload: ByteArray,
    val usesExtendedLengthHeader: Boolean,
) {
    fun validated(expected: MTDCommand): MTDResponseFrame {
        if (resultByte != MTDResultCode.SUCCESS.rawValue) {
            val knownResult = MTDResultCode.fromRawValue(resultByte)
            // A result byte that is not SUCCESS and not in the enum, such as 5, raises
            // UnknownDeviceResult instead of DeviceRejected.
            if (knownResult != null) throw MTDProtocolException.DeviceRejected(knownResult)
            throw MTDProtocolException.UnknownDeviceResult(resultByte)
        }
        if (command != expected) {
            throw MTDProtocolException.UnexpectedCommand(expected, command)
        }
        return this
    }
}
