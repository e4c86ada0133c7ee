/*
 * Byte helpers for reading and building packets: unsigned reads, two-byte little-endian reads, and
 * narrowing Int collections to bytes.
 */
package top.cydatec.android.client.data

/** Reads the byte at [index] as an unsigned value. */
internal fun ByteArray.u(index: Int): Int {
    return this[index].toInt() and 0xFF
}

internal fun ByteArray.littleEndianUInt16(index: Int): Int {
    // The low byte comes first, so bytes 0x34, 0x12 give 0x1234; `index + 1` must be in bounds.
    return u(index) or (u(index + 1) shl 8)
}

internal fun ByteArray.littleEndianShort(index: Int): Short {
    // Reinterprets the 16-bit value as signed, so 0xFFFF becomes -1.
    return littleEndianUInt16(index).toShort()
}

internal fun IntArray.toByteArray(): ByteArray {
    // `toByte` keeps the low 8 bits, so 256 becomes 0 and 255 becomes -1.
    return ByteArray(size) { index -> this[index].toByte() }
}

internal fun Iterable<Int>.toByteArray(): ByteArray {
    return map { it.toByte() }.toByteArray()
}
