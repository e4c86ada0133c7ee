// Stand-in for a ZX gamepad (a device, not rebuilt): its GATT service, advertisement and the answers to the ble.gatt
// frames (see stubs/ble/gatt/CommandFactory.java), with its settings kept in memory so a setting written is read back.
package sim.zx

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.io.ByteArrayOutputStream
import java.util.UUID

class SimulatedZXGamepad(
    val name: String = "ZX Gamepad",
    val address: String = "98:B6:E9:00:00:01",
    val vid: Int = 0x100F,
    val pid: Int = 0x2002,
    var firmware: Int = 0x0123,
    /** Rocker mode of the info reply (DeviceMode value); its trigger mode is 2, so the app reads the battery. */
    val mode: Int = 1,
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("d7f010e0-660d-46e9-96c3-19c4148bdab5")
        val WRITE_UUID: UUID = UUID.fromString("d7f010e1-660d-46e9-96c3-19c4148bdab5")
        val NOTIFY_UUID: UUID = UUID.fromString("d7f010e2-660d-46e9-96c3-19c4148bdab5")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val MANUFACTURER_ID = 0x6C42
        private const val SOURCE_ID = 0x02
        private const val PAGE = 15

        // The same tables as ble.gatt.CommandFactory: the cipher is shared by both ends.
        private val XOR = intArrayOf(
            0x07, 0x8A, 0x39, 0x0E, 0x05, 0x6C, 0x37, 0x5B, 0x6F, 0xAA, 0x95, 0xD3, 0xB2, 0x41, 0x84, 0x4C,
            0x66, 0x84, 0x55, 0x0B, 0x33, 0x30, 0x8F, 0x9A, 0x79, 0xE1, 0xA9, 0x10, 0x4C, 0xDE, 0x12, 0x00,
            0x38, 0x7F, 0x3B, 0x43, 0x05, 0x55, 0x55, 0xB7, 0xF1, 0xE3, 0x90, 0xA2, 0x31, 0x57, 0x11, 0xD1,
        )
        private val KEY = intArrayOf(
            0xDB, 0xBB, 0xDF, 0x75, 0x4A, 0x60, 0x60, 0x1E, 0xEF, 0x91, 0xA3, 0x10,
            0x5B, 0x91, 0x39, 0x7B, 0xB1, 0x95, 0x89, 0x3F, 0xED, 0x56, 0x21, 0x88,
        )

        private val KEYS = (1..16).toList() + listOf(20, 21) // A..Left, L4, R4 (GamepadKey codes)
        private fun list(first: Int, values: List<Int>) = listOf(first) + values
        private fun stream(data: List<Int>) = listOf(data.size) + data

        /** Answer streams [length, data...] after a factory reset, keyed by read command. */
        private fun defaults(): MutableMap<Int, List<Int>> = mutableMapOf(
            0xB1 to stream(List(2) { listOf(12, 12, 85, 85, 170, 170, 0) }.flatten()), // the app's stick defaults
            0xB2 to stream(List(2) { listOf(10, 10, 85, 85, 170, 170, 0) }.flatten()), // the app's trigger defaults
            0xB3 to stream(listOf(100, 100, 0, 0, 0xC0, 0xD4, 0x01, 0x00)), // motors, auto shutdown 10 min
            0xB4 to listOf(0x0D, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0x58, 0x02, 0x58, 0x02),
            0xB6 to stream(emptyList()), // nothing remapped
            0xB7 to stream(listOf(255, 0, 0, 100, 0x80, 100)), // one light, red, breathing
            0xBB to stream(emptyList()),
        )
    }

    var answering = true // false: the gamepad stays silent
    /** Battery level as the app reads it, 1..8. */
    var batteryLevel = 8
    var operationMode = false
        private set
    /** 0 cached (keys as pressed), 1 effective (keys after remapping), as the app last set it. */
    var effect = 1
        private set
    /** Every written frame, deciphered, in order. */
    val requests = mutableListOf<IntArray>()
    private var settings = defaults()
    private val macros = mutableMapOf<Int, List<Int>>()
    private val writing = mutableMapOf<Int, MutableList<Int>>() // multi-packet write in progress, by command
    private val nextPacket = mutableMapOf<Int, Int>()

    /** 0xB0 answers: feature bytes, and the key lists (their first data byte is skipped by the app). */
    private val lists: Map<Int, List<Int>> = mapOf(
        // rocker, trigger, motor, turbo, macro, key change (+changeable list), light, step extension, OTA, sensor
        1 to listOf(0x03, 0x03, 0x03, 0x01, 0x03, 0x03, 0x01, 0x00, 0x80, 0x00),
        2 to list(KEYS.size + 1, KEYS + 17),
        3 to list(KEYS.size, KEYS),
        // turbo: 12 keys in the first list; after a separator (its size), the second: those that can auto-fire, all 12
        4 to list(12, (1..12).toList() + 12 + (1..12)),
        // macro: the sticks (4 bits each) and 16 buttons of a step's 24 bits, in the order of the app's profile rows
        5 to list(18, listOf(18, 19, 13, 14, 15, 16, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 9, 10)),
        7 to list(KEYS.size, KEYS),
    )

    fun service(): BluetoothGattService = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        })
    }

    /** Raw advertising data: flags, complete local name, manufacturer data 0x6C42 = 75 65 (what BleManager scans for). */
    fun scanRecord(): ByteArray {
        val nameBytes = name.encodeToByteArray()
        return bytes(2, 0x01, 0x06, nameBytes.size + 1, 0x09) + nameBytes + bytes(5, 0xFF, 0x42, 0x6C, 0x75, 0x65)
    }

    /** The firmware image last received complete over OTA (see takeOtaChunk); [firmware] becomes its version. */
    var firmwareImage: ByteArray? = null
        private set
    private var otaImage = ByteArray(0)

    /** Takes one written (enciphered) frame and returns the enciphered notifications the gamepad sends back. */
    fun onWrite(value: ByteArray): List<ByteArray> {
        if (takeOtaChunk(value)) return emptyList()
        val frame = decipher(value) ?: return emptyList()
        requests += frame
        if (!answering) return emptyList()
        val command = frame[0]
        val sequence = frame[2]
        val payload = frame.copyOfRange(4, frame.size - 1).toList()
        val page = payload.firstOrNull() ?: 0
        fun pages(stream: List<Int>) = listOf(reply(sequence, stream.drop(page * PAGE).take(PAGE)))
        fun ack() = listOf(reply(sequence, listOf(0)))
        return when (command) {
            0x1D -> {
                if (payload.getOrNull(2) == 0xAA) {
                    operationMode = payload[3] == 1
                    effect = payload[6]
                }
                pages(stream(listOf(0xDF, payload.getOrElse(2) { 0 }, if (operationMode) 1 else 0, batteryBits())))
            }
            0x16 -> { settings = defaults(); macros.clear(); ack() }
            0x90 -> pages(stream(name.encodeToByteArray().map { it.toInt() and 0xFF }))
            0x91 -> pages(stream(listOf(vid shr 8, vid and 0xFF, pid shr 8, pid and 0xFF, firmware shr 8, firmware and 0xFF, (2 shl 5) or mode)))
            0x93 -> pages(stream(List(16) { 0x10 + it }))
            0xB0 -> pages(stream(lists[payload.getOrElse(1) { 0 }].orEmpty()))
            0xB5 -> pages(macros[payload.getOrElse(1) { 0 }] ?: stream(emptyList()))
            in settings.keys -> pages(settings.getValue(command))
            0x31, 0x32, 0x33, 0x34 -> { settings[command + 0x80] = payload; ack() }
            0x35, 0x36, 0x37, 0x3B -> { collect(command, sequence and 0x0F, payload); ack() }
            else -> emptyList()
        }
    }

    /**
     * A key report (type 0x1F) for [keys] now pressed (or released), sent only in operation mode: a record count,
     * then per key its state (1 pressed, 0 released) and code, a trigger (L2 7, R2 8) followed by its travel (as
     * corrected, then as read). With effect 1 each key is reported as remapped by the key change written last.
     */
    fun keyReport(keys: List<Int>, pressed: Boolean = true): ByteArray? {
        if (!operationMode) return null
        val before = lists.getValue(3).drop(1)
        val after = settings.getValue(0xB6).drop(1)
        val reported = if (effect == 1) keys.map { k -> after.getOrNull(before.indexOf(k))?.takeIf { it != 0 } ?: k } else keys
        val state = if (pressed) 1 else 0
        val records = reported.flatMap { k -> listOf(state, k) + if (k == 7 || k == 8) List(2) { if (pressed) 255 else 0 } else emptyList() }
        return encipher(frame(0x1F, 0, listOf(reported.size) + records))
    }

    /**
     * An OTA chunk of the Bluetrum FOTA stand-in, `C1 42 02 offset(4) total(4) data` (big-endian): it is placed at
     * its offset, and the image is taken once a chunk ends at the total.
     */
    private fun takeOtaChunk(value: ByteArray): Boolean {
        if (value.size < 11 || value[0] != 0xC1.toByte() || value[1] != 0x42.toByte() || value[2] != 0x02.toByte()) return false
        fun int(at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (value[at + i].toInt() and 0xFF) }
        val offset = int(3)
        val total = int(7)
        if (offset == 0 || otaImage.size != total) otaImage = ByteArray(total)
        value.copyInto(otaImage, offset, 11)
        if (offset + value.size - 11 == total) {
            firmwareImage = otaImage.copyOf()
            // The image ends in "VERSION=1.24" (see the vendor stand-in): the device runs it after the transfer's reboot.
            otaImage.decodeToString().substringAfterLast("VERSION=", "").split('.').mapNotNull { it.toIntOrNull(16) }
                .takeIf { it.size == 2 }?.let { (major, minor) -> firmware = (major shl 8) or minor }
        }
        return true
    }

    /** The packets of a 0x35/0x36/0x37/0x3B write come in order; index 0 starts the data anew. */
    private fun collect(command: Int, index: Int, payload: List<Int>) {
        val macroIndex = if (command == 0x35) payload[0] else 0
        val chunk = if (command == 0x35) payload.drop(1) else payload
        if (index == 0 && nextPacket[command] != 0) writing.remove(command)
        val data = writing.getOrPut(command) { mutableListOf() }
        data += chunk
        nextPacket[command] = (index + 1) % 16
        // The stream's first byte tells how much follows (for a macro: the step count, see BleUtils.writeDeviceMacroData).
        if (data.size < data[0] + 1) return
        writing.remove(command)
        nextPacket[command] = 0
        when (command) {
            0x35 -> macros[macroIndex] = data.toList()
            else -> settings[command + 0x80] = data.toList()
        }
    }

    private fun batteryBits(): Int {
        val level = batteryLevel.coerceIn(1, 8)
        return (if (level <= 4) 0x10 else 0) or when ((level - 1) % 4) { 1 -> 0x20; 2 -> 0x40; 3 -> 0x80; else -> 0 }
    }

    private fun reply(sequence: Int, payload: List<Int>) = encipher(frame(0x19, sequence, payload))

    private fun frame(type: Int, sequence: Int, payload: List<Int>): IntArray {
        val head = listOf(type, payload.sum() and 0xFF, sequence, SOURCE_ID) + payload
        return (head + (head.sum() and 0xFF)).toIntArray()
    }

    // The cipher of ble.gatt.BleConnectionManager (writeTask enciphers, onCharacteristicChanged deciphers).
    private fun encipher(v: IntArray): ByteArray {
        val code = v[2]
        val key = v[3]
        val e = IntArray(v.size)
        e[0] = v[0] xor (code + key - 154)
        e[1] = v[1] xor (code + key + 155)
        e[2] = (code - 173) xor key
        e[3] = (key + 191) xor 0xDB
        for (i in 4 until v.size - 1) e[i] = v[i] xor (code + key - KEY[i - 4])
        e[v.size - 1] = v[v.size - 1]
        val offset = (e[3] and 2) * 10
        return ByteArray(v.size) { (e[it] xor XOR[offset + it]).toByte() }
    }

    private fun decipher(value: ByteArray): IntArray? {
        if (value.size < 5) return null
        val offset = if (((value[3].toInt() xor XOR[3]) and 2) != 0) 20 else 0
        if (offset + value.size > XOR.size || value.size - 5 > KEY.size) return null
        val d = IntArray(value.size) { (value[it].toInt() xor XOR[offset + it]) and 0xFF }
        d[3] = ((d[3] xor 0xDB) - 191) and 0xFF
        d[2] = ((d[2] xor d[3]) + 173) and 0xFF
        d[1] = (d[1] xor (d[2] + d[3] + 155)) and 0xFF
        d[0] = (d[0] xor (d[2] + d[3] - 154)) and 0xFF
        for (i in 4 until d.size - 1) d[i] = (d[i] xor (d[2] + d[3] - KEY[i - 4])) and 0xFF
        return d.takeIf { it.last() == (it.dropLast(1).sum() and 0xFF) }
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
