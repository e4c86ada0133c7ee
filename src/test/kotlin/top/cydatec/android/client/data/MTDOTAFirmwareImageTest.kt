/*
 * Checks firmware image parsing on files built by hand. A valid image yields its APROM data, IDs,
 * model and version, and is then checked against a device. A bad checksum, incomplete metadata or
 * a file without the header each give their own exception.
 */
package top.cydatec.android.client.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MTDOTAFirmwareImageTest {
    /**
     * Four bytes, low byte first; for example, 44 gives 2C 00 00 00.
     */
    private fun le(value: Long) = ByteArray(4) { (value shr (8 * it)).toByte() }

    // Header: magic, 4 reserved bytes, entry count; entries of type, length, offset, checksum; then the data.
    private fun image(aprom: ByteArray, checksum: Long, metadata: String): ByteArray {
        val meta = metadata.encodeToByteArray()
        // 12 header bytes plus two 16-byte entries, so the data begins at 44 and the metadata at
        // 44 plus the APROM size.
        val dataStart = 12 + 2 * 16L
        return "MTDF".encodeToByteArray() + ByteArray(4) + le(2) +
            le(1) + le(aprom.size.toLong()) + le(dataStart) + le(checksum) +
            le(0x4D455441) + le(meta.size.toLong()) + le(dataStart + aprom.size) + le(0) +
            aprom + meta
    }

    private val aprom = ByteArray(300) { it.toByte() }
    private val sum = aprom.fold(0L) { s, b -> s + (b.toInt() and 0xFF) }
    /**
     * PID has no 0x prefix yet parses to 0x2001, and version 1.2.4 comes out as 124.
     */
    private val metadata = "VID=0x0553\nPID=2001\nMODEL=M1\nSOFTWARE_VERSION=1.2.4\n"

    @Test
    fun parsesEntriesMetadataAndVersion() {
        val parsed = MTDOTAFirmwareImage.parse(image(aprom, sum, metadata))
        assertArrayEquals(aprom, parsed.aprom)
        assertEquals(Triple(0x0553, 0x2001, 1), Triple(parsed.vendorID, parsed.productID, parsed.model))
        assertEquals(124L, parsed.firmwareVersion)
        // The advertised PID differs from the image's. validate therefore names the field, then
        // the device value, then the image value.
        val advertisement = MTDAdvertisement(0x0553, 0x2002, false, ByteArray(6))
        assertEquals(
            MTDOTAException.IncompatibleFirmware("PID", "0x2002", "0x2001"),
            runCatching { parsed.validate(MTDOTADeviceInfo(123, 1), advertisement) }.exceptionOrNull(),
        )
    }

    @Test
    fun rejectsBadChecksumMissingMetadataAndForeignFiles() {
        assertEquals(MTDOTAException.ChecksumMismatch(sum + 1, sum), runCatching { MTDOTAFirmwareImage.parse(image(aprom, sum + 1, metadata)) }.exceptionOrNull())
        assertEquals(MTDOTAException.InvalidMetadata("MODEL"), runCatching { MTDOTAFirmwareImage.parse(image(aprom, sum, "VID=0553\nPID=2001\n")) }.exceptionOrNull())
        assertEquals(MTDOTAException.InvalidFirmwareImage, runCatching { MTDOTAFirmwareImage.parse(ByteArray(64)) }.exceptionOrNull())
    }
}
