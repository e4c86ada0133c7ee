/*
 * Checks the MTD byte codec on literal frames. It covers request framing and its size limit, and
 * responses with both header lengths. It also covers device rejections, matching notifications
 * against the awaited command, input reports for a right Joy-Con, and advertisement parsing. A
 * change to the wire format shows here as a byte mismatch.
 */
package top.cydatec.android.client.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MTDProtocolCodecTest {
    /**
     * Keeps each int's low byte, so literals above 0x7F can be written without casts.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun requestFrameAndItsLimit() {
        // A 2-byte payload gives an 11-byte frame, so framing adds 9 bytes. The sequence number 7
        // lands in the third byte.
        assertArrayEquals(
            bytes(0xEA, 0x00, 0x07, 0x8B, 0x00, 0x03, 0x5B, 0x00, 0x04, 0x01, 0x02),
            MTDProtocolCodec.request(MTDCommand.GET_STICK, 7, bytes(1, 2)),
        )
        val tooLarge = runCatching { MTDProtocolCodec.request(MTDCommand.SET_MACRO, payload = ByteArray(128)) }.exceptionOrNull()
        // 128 payload bytes plus the 9 framing bytes give the 137 reported.
        assertEquals(MTDProtocolException.PacketTooLarge(137), tooLarge)
    }

    @Test
    fun responseHeadersResultAndNotificationMatching() {
        // 10-byte header: little-endian length at 8-9 covers the command byte and payload.
        val long = MTDProtocolCodec.response(bytes(0xEA, 0, 3, 0x8B, 0, 0x78, 0x5B, 0, 0x02, 0x00, 0x13, 0x50))
        assertEquals(MTDCommand.GET_POWER_LEVEL, long.command)
        assertTrue(long.usesExtendedLengthHeader)
        assertEquals(0x50, MTDProtocolCodec.powerLevel(long))
        // 8-byte header: command at 8.
        val short = MTDProtocolCodec.response(bytes(0xEA, 0, 0, 0x8B, 0, 0x78, 0x5B, 0, 0x1B, 0x0A))
        // The payload 0x0A after the command at byte 8 reads as 10.
        assertEquals(10, MTDProtocolCodec.sleepTime(short))
        val rejected = MTDProtocolCodec.response(bytes(0xEA, 0, 0, 0x8B, 0, 0x02, 0x5B, 0, 0x06))
        assertEquals(
            MTDProtocolException.DeviceRejected(MTDResultCode.UNSUPPORTED_FEATURE),
            runCatching { MTDProtocolCodec.vibrationLevel(rejected) }.exceptionOrNull(),
        )
        // Only input reports may carry 0x00 0x00 as sender.
        assertEquals(
            MTDProtocolException.InvalidHeader,
            runCatching { MTDProtocolCodec.response(bytes(0xEA, 0, 0, 0x8B, 0, 0x78, 0, 0, 0x1B, 0x0A)) }.exceptionOrNull(),
        )
        val power = bytes(0xEA, 0, 0, 0x8B, 0, 0x78, 0x5B, 0, 0x13, 0x50)
        // The same frame counts as a reply only while its command is the one awaited. Otherwise it
        // is Unrelated.
        assertTrue(MTDProtocolCodec.notification(power, MTDCommand.GET_POWER_LEVEL) is MTDNotification.Reply)
        assertEquals(MTDNotification.Unrelated, MTDProtocolCodec.notification(power, MTDCommand.GET_STICK))
        // Input report: A pressed (byte 6 bit 3) and left stick X at 7000; the right Joy-Con keeps only its half.
        val state = bytes(0, 0, 0x58, 0x1B, 0, 0, 0x08, 0, 0, 0, 0, 0)
        val input = bytes(0xEA, 0, 0, 0x8B, 0, 0x78, 0, 0, 0x0C) + state + state
        // 9 header bytes, then the 12-byte state twice. The bytes 0x58 0x1B read as 0x1B58, which
        // is 7000.
        val report = (MTDProtocolCodec.notification(input, MTDCommand.GET_STICK, isRightJoycon = true) as MTDNotification.Input).report
        assertEquals(setOf(MTDButton.A), report.original.pressedButtons)
        // The right side drops the left stick, so 7000 becomes 0.
        assertEquals(0.toShort(), report.original.leftX)
        // A's bit in byte 6, 0x08, becomes the macro mask.
        assertEquals(0x0008, MTDProtocolCodec.macroMask(report.original))
    }

    @Test
    fun advertisementRules() {
        val body = bytes(0x01, 0x00, 0x03, 0x53, 0x05, 0x01, 0x20, 0x00, 0x01, 0x81, 1, 2, 3, 4, 5, 6, 0x0F, 0, 0, 0, 0, 0, 0, 0)
        val parsed = MTDAdvertisement.parse(MTDAdvertisement.MANUFACTURER_ID, body)
        // Both IDs are low-byte-first pairs: 0x53 0x05 gives 0x0553, and 0x01 0x20 gives 0x2001.
        assertEquals(0x0553 to 0x2001, parsed.vendorID to parsed.productID)
        assertTrue(parsed.isWakeAdvertisement)
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), parsed.bluetoothAddress)
        // Data that already starts with the manufacturer ID is taken as it is.
        assertEquals(parsed.productID, MTDAdvertisement.parse(0, bytes(0x53, 0x05) + body).productID)
        // A nonzero final byte makes the whole advertisement invalid.
        val tail = body.copyOf().also { it[23] = 1 }
        assertEquals(
            MTDProtocolException.InvalidAdvertisement,
            runCatching { MTDAdvertisement.parse(MTDAdvertisement.MANUFACTURER_ID, tail) }.exceptionOrNull(),
        )
    }
}
