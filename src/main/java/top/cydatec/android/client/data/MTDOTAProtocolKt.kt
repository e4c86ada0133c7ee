/*
 * Little-endian byte helpers and hex formatting shared by the OTA codec, the response parser and
 * the firmware image parser.
 */
@file:JvmName("MTDOTAProtocolKt")

package top.cydatec.android.client.data

/**
 * Reads a signed byte as 0–255.
 */
internal fun Byte.u(): Int = toInt() and 0xff

internal fun ByteArray.leUInt16(offset: Int): Int = this[offset].u() or (this[offset + 1].u() shl 8)

internal fun ByteArray.leUInt32(offset: Int): Long = this[offset].u().toLong() or
    (this[offset + 1].u().toLong() shl 8) or
    (this[offset + 2].u().toLong() shl 16) or
    (this[offset + 3].u().toLong() shl 24)

/**
 * Writes only the low 32 bits, least significant first; 0x12345678 becomes 78 56 34 12.
 */
internal fun leData(value: Long): ByteArray = byteArrayOf(
    value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte(),
)

/**
 * Accepts an optional 0x or 0X prefix and returns null for text that is not hex or lies outside
 * 0..0xFFFF.
 */
internal fun String.parseHex16(): Int? = removePrefix("0x").removePrefix("0X")
    .toIntOrNull(16)
    ?.takeIf { it in 0..0xffff }

internal fun Int.otaHex(): String = "0x%04X".format(this)
