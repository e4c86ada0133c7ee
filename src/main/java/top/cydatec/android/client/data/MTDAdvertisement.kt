/*
 * Decodes manufacturer-specific advertisement bytes into vendor, product, wake flag and a six-byte
 * address. parse lines the payload up on the manufacturer ID, rejects any mismatch in length or
 * fixed bytes, then reads fields at fixed offsets.
 */
package top.cydatec.android.client.data

data class MTDAdvertisement(
    val vendorID: Int,
    val productID: Int,
    val isWakeAdvertisement: Boolean,
    val bluetoothAddress: ByteArray,
) {
    companion object {
        const val MANUFACTURER_ID = 0x0553

        @Throws(MTDProtocolException.InvalidAdvertisement::class)
        fun parse(
            manufacturerId: Int,
            manufacturerData: ByteArray,
        ): MTDAdvertisement {
            // Data that already starts with the ID is used as is; otherwise the ID is prepended,
            // so both forms share the same offsets.
            val payload = if (manufacturerData.size >= 26 && manufacturerData.littleEndianUInt16(0) == MANUFACTURER_ID) {
                manufacturerData
            } else {
                // Low byte first, so 0x0553 becomes 0x53, 0x05.
                byteArrayOf((manufacturerId and 0xFF).toByte(), ((manufacturerId shr 8) and 0xFF).toByte()) + manufacturerData
            }

            // The size test comes first, so the short-circuited reads up to index 25 stay in
            // bounds.
            if (
                payload.size < 26 ||
                payload.littleEndianUInt16(0) != MANUFACTURER_ID ||
                payload.u(2) != 0x01 ||
                payload.u(3) != 0x00 ||
                payload.u(4) != 0x03 ||
                payload.u(9) != 0x00 ||
                payload.u(10) != 0x01 ||
                payload.u(11) !in setOf(0x00, 0x81) ||
                payload.u(18) != 0x0F ||
                (19..25).any { payload.u(it) != 0 }
            ) {
                throw MTDProtocolException.InvalidAdvertisement
            }

            // The address covers offsets 12 through 17 because copyOfRange excludes its end index.
            return MTDAdvertisement(
                vendorID = payload.littleEndianUInt16(5),
                productID = payload.littleEndianUInt16(7),
                isWakeAdvertisement = payload.u(11) == 0x81,
                bluetoothAddress = payload.copyOfRange(12, 18),
            )
        }
    }
}
