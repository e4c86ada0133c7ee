/*
 * Wraps one decoded OTA response as a command code plus payload. The codec calls validated on it
 * before reading any payload.
 */
package top.cydatec.android.client.data

data class MTDOTAResponse(val command: Int, val payload: ByteArray) {
    fun validated(expected: MTDOTACommand): MTDOTAResponse {
        if (command != expected.responseValue) throw MTDOTAException.UnexpectedResponse(expected.responseValue, command)
        return this
    }

    companion object {
        fun parse(data: ByteArray): MTDOTAResponse {
            // A response must have at least 11 bytes and the same marker bytes 0 and 3 that
            // outgoing requests use.
            if (data.size < 11 || data[0].u() != 0xea || data[3].u() != 0x8a) throw MTDOTAException.InvalidResponse
            // The length field at bytes 8–9 counts the command byte at offset 10 plus the payload.
            val envelopeLength = data.leUInt16(8)
            if (envelopeLength <= 0 || envelopeLength > data.size - 10) throw MTDOTAException.InvalidResponse
            // The payload has length minus one bytes; a length of 5 takes bytes 11–14 and needs at
            // least 15 bytes of data.
            return MTDOTAResponse(data[10].u(), data.copyOfRange(11, envelopeLength + 10))
        }
    }
}
