/*
 * Turns a packaged firmware file into an APROM image with its identity fields, and checks that
 * image against a target device. parse checks a 12-byte header, walks a table of 16-byte entries
 * to take the APROM payload, its stored checksum and a text metadata payload, checks a byte-sum
 * checksum, and then reads VID, PID, MODEL and SOFTWARE_VERSION from key=value lines. validate
 * runs on an already parsed image and throws on the first field that differs from the device.
 */
package top.cydatec.android.client.data

data class MTDOTAFirmwareImage(
    val aprom: ByteArray,
    val checksum: Long,
    val vendorID: Int,
    val productID: Int,
    val model: Int,
    val firmwareVersion: Long,
    val versionString: String,
) {
    /**
     * Checks in the order VID, PID, model, and throws IncompatibleFirmware naming the field, the
     * device value and the image value.
     */
    fun validate(deviceInfo: MTDOTADeviceInfo, advertisement: MTDAdvertisement) {
        if (vendorID != advertisement.vendorID) throw MTDOTAException.IncompatibleFirmware("VID", advertisement.vendorID.otaHex(), vendorID.otaHex())
        if (productID != advertisement.productID) throw MTDOTAException.IncompatibleFirmware("PID", advertisement.productID.otaHex(), productID.otaHex())
        if (model != deviceInfo.model) throw MTDOTAException.IncompatibleFirmware("Model", deviceInfo.model.toString(), model.toString())
    }

    companion object {
        fun parse(data: ByteArray): MTDOTAFirmwareImage {
            // The first commit leaves the 4-byte magic blank; "MTDF" is this build's choice.
            if (data.size < 12 || !data.copyOfRange(0, 4).contentEquals("MTDF".encodeToByteArray())) throw MTDOTAException.InvalidFirmwareImage
            // The entry count is read from bytes 8–11; bytes 4–7 are not examined.
            val entryCount = data.leUInt32(8)
            // Rejects a count the file cannot hold; for example, a 44-byte file allows at most
            // (44-12)/16 = 2 entries.
            if (entryCount <= 0 || entryCount > (data.size - 12) / 16) throw MTDOTAException.InvalidEntryTable

            var aprom: ByteArray? = null
            var checksum: Long? = null
            var metadata: String? = null
            // Each 16-byte entry: type, length, offset, checksum (little-endian UInt32)
            repeat(entryCount.toInt()) { index ->
                val entry = 12 + index * 16
                val type = data.leUInt32(entry)
                val length = data.leUInt32(entry + 4)
                val offset = data.leUInt32(entry + 8)
                val entryChecksum = data.leUInt32(entry + 12)
                // Bounds are checked as Long before any Int conversion, so offset+length cannot
                // overflow or pass the end of the data.
                if (length > Int.MAX_VALUE || offset > Int.MAX_VALUE || offset > data.size || length > data.size - offset) {
                    throw MTDOTAException.InvalidEntryTable
                }
                val payload = data.copyOfRange(offset.toInt(), (offset + length).toInt())
                // Entry types other than these two are skipped; if a type repeats, the last entry
                // of that type wins.
                when (type) {
                    1L -> { aprom = payload; checksum = entryChecksum }
                    1296389185L -> metadata = payload.decodeToString()
                }
            }

            val image = aprom?.takeIf { it.isNotEmpty() } ?: throw MTDOTAException.MissingAPROM
            val expectedChecksum = checksum ?: throw MTDOTAException.MissingAPROM
            val firmwareMetadata = metadata ?: throw MTDOTAException.MissingMetadata
            // Adds each byte as unsigned and wraps to 32 bits; for example, bytes FF 01 sum to
            // 0x100.
            val actualChecksum = image.fold(0L) { sum, byte -> (sum + (byte.toInt() and 0xff)) and 0xffff_ffffL }
            if (actualChecksum != expectedChecksum) throw MTDOTAException.ChecksumMismatch(expectedChecksum, actualChecksum)

            val vendorId = firmwareMetadata.metadataValue("VID")?.parseHex16() ?: throw MTDOTAException.InvalidMetadata("VID")
            val productId = firmwareMetadata.metadataValue("PID")?.parseHex16() ?: throw MTDOTAException.InvalidMetadata("PID")
            // Keeps only the digits of MODEL, so "M-12" becomes 12.
            val model = firmwareMetadata.metadataValue("MODEL")?.filter(Char::isDigit)?.toIntOrNull() ?: throw MTDOTAException.InvalidMetadata("MODEL")
            val version = firmwareMetadata.metadataValue("SOFTWARE_VERSION") ?: throw MTDOTAException.InvalidMetadata("SOFTWARE_VERSION")
            // Each dot-separated part must be a plain integer, or the whole version is rejected.
            val components = version.split('.').map { it.toLongOrNull() ?: throw MTDOTAException.InvalidMetadata("SOFTWARE_VERSION") }
            if (components.size < 2) throw MTDOTAException.InvalidMetadata("SOFTWARE_VERSION")
            // Packs major*100 + minor*10 + patch, with patch 0 when absent; "1.2.3" gives 123 and
            // "1.2" gives 120.
            val firmwareVersion = try {
                Math.addExact(
                    Math.addExact(Math.multiplyExact(components[0], 100L), Math.multiplyExact(components[1], 10L)),
                    components.getOrElse(2) { 0L },
                )
            } catch (e: ArithmeticException) {
                throw MTDOTAException.InvalidMetadata("SOFTWARE_VERSION")
            }

            return MTDOTAFirmwareImage(image, expectedChecksum, vendorId, productId, model, firmwareVersion, version)
        }

        /**
         * Returns the trimmed value of the first line whose key matches case-insensitively, with
         * NUL characters stripped, or null if no line matches.
         */
        private fun String.metadataValue(key: String): String? = lineSequence()
            .map { it.trim().trim('\u0000') }
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                if (separator < 0 || line.substring(0, separator).trim().equals(key, ignoreCase = true).not()) null
                else line.substring(separator + 1).trim().trim('\u0000')
            }.firstOrNull()
    }
}
