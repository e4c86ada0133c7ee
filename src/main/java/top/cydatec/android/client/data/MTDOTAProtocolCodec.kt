/*
 * Builds outgoing OTA request packets and decodes the payloads of parsed responses. Every request
 * uses the same 9-byte header, with the length byte and command byte taken from the payload. The
 * decoders first confirm that the response command matches, then read little-endian fields from
 * its payload.
 */
package top.cydatec.android.client.data

object MTDOTAProtocolCodec {
    /**
     * At 235 bytes, a data chunk stays well below the 254-byte payload limit set in request.
     */
    const val MAXIMUM_FIRMWARE_CHUNK_LENGTH = 235

    fun firmwareVersionRequest(): ByteArray = request(MTDOTACommand.FIRMWARE_VERSION)

    fun startUpdateRequest(firmwareLength: Long): ByteArray =
        request(MTDOTACommand.START_UPDATE, leData(firmwareLength))

    fun rebootRequest(firmwareVersion: Long): ByteArray =
        request(MTDOTACommand.REBOOT, leData(firmwareVersion))

    fun firmwareDataRequest(data: ByteArray): ByteArray {
        if (data.isEmpty() || data.size > MAXIMUM_FIRMWARE_CHUNK_LENGTH) throw MTDOTAException.InvalidFirmwareImage
        return request(MTDOTACommand.FIRMWARE_DATA, data)
    }

    /**
     * Reads two 16-bit little-endian fields from the first four payload bytes.
     */
    fun deviceInfo(response: MTDOTAResponse): MTDOTADeviceInfo {
        val payload = response.validated(MTDOTACommand.FIRMWARE_VERSION).payload
        if (payload.size < 4) throw MTDOTAException.InvalidResponse
        return MTDOTADeviceInfo(payload.leUInt16(0), payload.leUInt16(2))
    }

    /**
     * Returns two unsigned 32-bit values from payload bytes 0–3 and 4–7.
     */
    fun firmwareAcknowledgement(response: MTDOTAResponse): Pair<Long, Long> {
        val payload = response.validated(MTDOTACommand.FIRMWARE_DATA).payload
        if (payload.size < 8) throw MTDOTAException.InvalidResponse
        return payload.leUInt32(0) to payload.leUInt32(4)
    }

    // Fixed 9-byte header (ending with the command byte) followed by the payload
    private fun request(command: MTDOTACommand, payload: ByteArray = byteArrayOf()): ByteArray {
        // Byte 5 counts the command byte plus the payload; a 4-byte start request gives 5 and a
        // 13-byte packet.
        val bleLength = 1 + payload.size
        if (bleLength > 255) throw MTDOTAException.InvalidFirmwareImage
        val packet = ByteArray(9 + payload.size)
        packet[0] = 0xea.toByte()
        packet[1] = 0
        packet[2] = 1
        packet[3] = 0x8a.toByte()
        packet[4] = 0
        packet[5] = bleLength.toByte()
        packet[6] = 0
        packet[7] = 0
        packet[8] = command.rawValue.toByte()
        payload.copyInto(packet, 9)
        return packet
    }
}
