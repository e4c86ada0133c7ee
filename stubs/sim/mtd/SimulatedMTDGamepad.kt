// Stand-in for the MTD gamepad (a device, not rebuilt): its GATT service, advertisement and the answers to
// MTDProtocolCodec / MTD OTA frames, with its settings kept in memory so a setting written is read back.
package sim.mtd

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID

class SimulatedMTDGamepad(
    val name: String = "MTD Gamepad",
    val address: String = "4D:54:44:00:00:01",
    val vendorID: Int = 0x0553,
    val productID: Int = 0x2001,
    val model: Int = 1,
    var firmwareVersion: Int = 123,
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("4d544400-5349-4d00-8000-000000000001")
        val WRITE_UUID: UUID = UUID.fromString("4d544400-5349-4d00-8000-000000000002")
        val NOTIFY_UUID: UUID = UUID.fromString("4d544400-5349-4d00-8000-000000000003")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val MANUFACTURER_ID = 0x0553
        private const val SUCCESS = 0x78
        private const val UNSUPPORTED = 0x02

        // Payloads of the GET commands after a factory reset, keyed by GET command.
        private val DEFAULTS: Map<Int, ByteArray> = mapOf(
            0x02 to bytes(*(0x10..0x24).toList().toIntArray(), 0),
            0x04 to bytes(10, 0, 0, 0, 0, 0, 0, 0), // inner dead zone 10, no outer (edge) dead zone
            0x06 to bytes(2, 0, 0, 0, 0),
            0x08 to bytes(1, *IntArray(12), 0, 0, 0, 0),
            0x10 to bytes(2, 100, 0, 0, 255, 50),
            0x18 to bytes(4, 0, 0, 64, 64, 192, 192, 255, 255, 0, 0),
            0x1A to bytes(1, 10, 0),
            0x1B to bytes(10),
        )
        private val SET_TO_GET = mapOf(0x01 to 0x02, 0x03 to 0x04, 0x05 to 0x06, 0x07 to 0x08, 0x0F to 0x10, 0x14 to 0x1B, 0x17 to 0x18, 0x19 to 0x1A)

        // Bit of each remappable button (raw 0x10..0x24, the remapping's order) in a 12-byte input state: byte * 8 + bit.
        private val BUTTON_BITS = intArrayOf(7, 5, 3, 2, 1, 0, 6, 10, 4, 53, 55, 51, 50, 49, 48, 54, 58, 52, 61, 11, 59)

        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        private fun ByteArray.u(i: Int) = this[i].toInt() and 0xFF
    }

    var answering = true // false: the device stays silent
    /** Called when the device reboots into a new firmware (the OTA reboot command): the link drops then. */
    var onReboot: () -> Unit = {}
    var supportsVibration = true
    var batteryPercent = 80
    val written = mutableListOf<ByteArray>()
    private val settings = DEFAULTS.mapValues { it.value.copyOf() }.toMutableMap()
    private val macros = mutableMapOf(0x23 to mutableListOf<ByteArray>(), 0x24 to mutableListOf())
    private var otaImage = java.io.ByteArrayOutputStream()
    private var otaChecksum = 0L

    fun service(): BluetoothGattService = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        })
    }

    /** Raw advertising data: flags, complete local name and the 24 manufacturer bytes after 0x0553. */
    fun scanRecord(): ByteArray {
        val mac = address.split(':').map { it.toInt(16) }.toIntArray()
        val manufacturer = bytes(0x53, 0x05, 0x01, 0x00, 0x03, vendorID and 0xFF, vendorID shr 8, productID and 0xFF, productID shr 8,
            0x00, 0x01, 0x00, *mac, 0x0F, *IntArray(7))
        val nameBytes = name.encodeToByteArray()
        return bytes(2, 0x01, 0x06) + bytes(nameBytes.size + 1, 0x09) + nameBytes + bytes(manufacturer.size + 1, 0xFF) + manufacturer
    }

    /** Takes one written frame and returns the notifications the device sends back. */
    fun onWrite(packet: ByteArray): List<ByteArray> {
        written += packet
        if (!answering || packet.size < 9 || packet.u(0) != 0xEA) return emptyList()
        val payload = packet.copyOfRange(9, packet.size)
        return when (packet.u(3)) {
            0x8A -> listOfNotNull(ota(packet.u(8), payload))
            0x8B -> command(packet.u(2), packet.u(8), payload)
            else -> emptyList()
        }
    }

    /** An input report: the 12-byte original and mapped states (buttons bytes 0-1 and 6-7, sticks LE); the device maps by its remapping. */
    fun inputReport(original: ByteArray, mapped: ByteArray = remapped(original)): ByteArray = frame(0, 0x0C, original + mapped, sender = 0)

    private fun remapped(original: ByteArray): ByteArray {
        fun ByteArray.flag(bit: Int, on: Boolean) { this[bit / 8] = (if (on) u(bit / 8) or (1 shl bit % 8) else u(bit / 8) and (1 shl bit % 8).inv()).toByte() }
        val mapped = original.copyOf().apply { BUTTON_BITS.forEach { flag(it, false) } }
        BUTTON_BITS.forEachIndexed { i, bit ->
            val to = BUTTON_BITS.getOrNull(settings.getValue(0x02).u(i) - 0x10)
            if (original.u(bit / 8) shr (bit % 8) and 1 == 1 && to != null) mapped.flag(to, true)
        }
        return mapped
    }

    private fun command(communication: Int, command: Int, payload: ByteArray): List<ByteArray> {
        fun ok(data: ByteArray = ByteArray(0)) = listOf(frame(communication, command, data))
        SET_TO_GET[command]?.let { get ->
            if (command == 0x05 && !supportsVibration) return listOf(frame(communication, command, ByteArray(0), UNSUPPORTED))
            settings[get] = if (command == 0x14) payload.copyOf(1) else payload.copyOf()
            return ok()
        }
        return when (command) {
            0x06 -> if (supportsVibration) ok(settings.getValue(command)) else listOf(frame(communication, command, ByteArray(0), UNSUPPORTED))
            in DEFAULTS.keys -> ok(settings.getValue(command))
            0x13 -> ok(bytes(batteryPercent))
            0x0A -> { DEFAULTS.forEach { (key, value) -> settings[key] = value.copyOf() }; macros.values.forEach { it.clear() }; ok() }
            0x0D -> {
                // target, total, count in page, start index, then 4 bytes per action
                val actions = macros.getOrPut(payload.u(0)) { mutableListOf() }
                if (payload.u(3) == 0) actions.clear()
                repeat(payload.u(2)) { actions += payload.copyOfRange(4 + it * 4, 8 + it * 4) }
                ok()
            }
            0x0E -> {
                val target = payload.u(0)
                val actions = macros[target].orEmpty()
                val pages = if (actions.isEmpty()) listOf(emptyList()) else actions.chunked(30)
                pages.mapIndexed { index, page ->
                    frame(communication, command, bytes(target, actions.size, page.size, index * 30) + page.fold(ByteArray(0)) { all, a -> all + a })
                }
            }
            else -> ok() // save, calibration, controller test
        }
    }

    private fun ota(command: Int, payload: ByteArray): ByteArray? {
        fun le(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }
        val reply = when (command) {
            0 -> le(firmwareVersion.toLong(), 2) + le(model.toLong(), 2)
            2 -> { otaImage = java.io.ByteArrayOutputStream(); otaChecksum = 0L; ByteArray(0) }
            3 -> {
                otaImage.write(payload)
                otaChecksum = payload.fold(otaChecksum) { sum, b -> (sum + (b.toInt() and 0xFF)) and 0xFFFF_FFFFL }
                le(otaImage.size().toLong(), 4) + le(otaChecksum, 4)
            }
            1 -> { firmwareVersion = payload.fold(0 to 0) { (v, i), b -> (v or ((b.toInt() and 0xFF) shl (8 * i))) to i + 1 }.first; onReboot(); ByteArray(0) }
            else -> return null
        }
        val length = reply.size + 1
        return bytes(0xEA, 0x00, 0x01, 0x8A, 0x00, 0x00, 0x00, 0x00, length and 0xFF, length shr 8, command or 0x80) + reply
    }

    // Replies use the 10-byte header (little-endian length at 8-9), which never reads ambiguously.
    private fun frame(communication: Int, command: Int, payload: ByteArray, result: Int = SUCCESS, sender: Int = 0x5B): ByteArray {
        val length = payload.size + 1
        return bytes(0xEA, 0x00, communication, 0x8B, 0x00, result, sender, 0x00, length and 0xFF, length shr 8, command) + payload
    }
}
