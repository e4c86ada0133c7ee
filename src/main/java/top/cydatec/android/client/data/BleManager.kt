package top.cydatec.android.client.data

import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.JoyconSide

// ==================== Extension Functions ====================

fun Device.withResolvedJoyconSide(scannedSide: JoyconSide?): Device {
    // Non-Joycon devices pass through unchanged; an already known side wins over scannedSide.
    if (!isJoycon) return this
    return copy(joyconSide = joyconSide ?: scannedSide)
}

/**
 * Example: bytes 0x0A and 0xFF give "0A FF".
 */
fun ByteArray.bytesToHex(): String =
    joinToString(" ") { "%02X".format(it) }
