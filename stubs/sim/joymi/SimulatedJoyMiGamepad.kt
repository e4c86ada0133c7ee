// Stand-in for a JOYMI / JOYMI_V2 gamepad (a device, not rebuilt): its GATT services, advertisement and the answers
// to the MessagePack {"cmd": ..., "map": ...} requests (and the JieLi OTA frames), settings kept in memory so a setting
// written is read back.
package sim.joymi

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.msgpack.core.MessageBufferPacker
import org.msgpack.core.MessageInsufficientBufferException
import org.msgpack.core.MessagePack
import org.msgpack.value.Value
import org.msgpack.value.ValueType

class SimulatedJoyMiGamepad(
    val name: String = "IINE_lz02",
    val address: String = "4A:4D:00:00:00:01",
    val vid: Int = 0x1000,
    val pid: Int = 0x8952,
    var version: Int = 0x0900,
    /** ATT MTU the gamepad accepts; replies are split into notifications of mtu - 3 bytes. */
    var mtu: Int = 185,
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val BATTERY_SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun row(vararg pairs: Pair<String, Any?>) = mapOf(*pairs)
        private fun defaults(): MutableMap<String, Any?> = mutableMapOf(
            "mode" to listOf(row("mode" to 0)), // gamepad mode; 3 and 4 are locked by the Pocket Pro2 switch
            "joy" to (0..1).map { row("lr_joy" to it, "mid_dz" to 5, "edg_dz" to 5, "clp" to 100, "x_rev" to 0, "y_rev" to 0) },
            "joycur" to (0..1).map { row("lr_joy" to it, "type" to 0, "en" to 1, "p_xy" to listOf(85, 85, 170, 170)) },
            "vib" to listOf(row("v1" to 178, "v2" to 178)),
            "slp_t" to listOf(row("discon" to 5, "con" to 10)),
            "screen" to listOf(row("ios_ver" to 17, "ios_x" to 1170, "ios_y" to 2532, "andr_x" to 1080, "andr_y" to 2400)),
            "mt" to emptyList<Any>(), "kb" to emptyList<Any>(), "ms" to emptyList<Any>(), "cs" to emptyList<Any>(), "tc" to emptyList<Any>(),
        )
    }

    var answering = true // false: the gamepad stays silent
    var batteryPercent = 80
    var keyTestEnabled = false
        private set
    /** Every request decoded from the writes, in order. */
    val requests = mutableListOf<Map<String, Any?>>()
    /** Every written chunk, as it arrived. */
    val writes = mutableListOf<ByteArray>()
    private var settings = defaults()
    private val received = ByteArrayOutputStream()
    private val otaImage = ByteArrayOutputStream()

    fun service(): BluetoothGattService = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(notifying(NOTIFY_UUID))
    }

    fun batteryService(): BluetoothGattService = BluetoothGattService(BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(notifying(BATTERY_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ))
    }

    private fun notifying(uuid: UUID, extra: Int = 0) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY or extra, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        }

    /** Raw advertising data: flags, complete local name, the 16-bit JoyMi service UUID. */
    fun scanRecord(): ByteArray {
        val nameBytes = name.encodeToByteArray()
        return byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes + byteArrayOf(3, 0x03, 0xF0.toByte(), 0xFF.toByte())
    }

    /** Takes one written chunk and returns the notifications the gamepad sends back. */
    fun onWrite(chunk: ByteArray): List<ByteArray> {
        writes += chunk
        if (received.size() == 0 && chunk.size >= 3 && chunk[0] == 0xC1.toByte() && chunk[1] == 0x4A.toByte()) {
            return if (answering) ota(chunk) else emptyList()
        }
        received.write(chunk)
        val bytes = received.toByteArray()
        val unpacker = MessagePack.newDefaultUnpacker(bytes)
        @Suppress("UNCHECKED_CAST")
        val request = try {
            plain(unpacker.unpackValue()) as? Map<String, Any?>
        } catch (e: MessageInsufficientBufferException) {
            return emptyList()
        }
        received.reset()
        received.write(bytes, unpacker.totalReadBytes.toInt(), bytes.size - unpacker.totalReadBytes.toInt())
        if (request == null) return emptyList()
        requests += request
        return if (answering) reply(request) else emptyList()
    }

    /** The notifications that answer [request] (settings are updated by s_* requests). */
    fun reply(request: Map<String, Any?>): List<ByteArray> {
        val cmd = request["cmd"] as? String ?: return emptyList()
        return notifications(mapOf("cmd" to cmd, "map" to answer(cmd.substringBefore('_'), cmd.substringAfter('_'), request)))
    }

    /** A g_kt key-test report (sent only while s_key_test is on). */
    fun keyTestReport(keys: List<Int>, lx: Int = 0, ly: Int = 0, rx: Int = 0, ry: Int = 0, l2: Int = 0, r2: Int = 0): List<ByteArray> =
        if (!keyTestEnabled) emptyList()
        else notifications(mapOf("cmd" to "g_kt", "map" to listOf(row("key" to keys, "lx" to lx, "ly" to ly, "rx" to rx, "ry" to ry, "l2" to l2, "r2" to r2))))

    private fun answer(kind: String, name: String, request: Map<String, Any?>): Any? {
        val map = request["map"]
        if (kind == "g") return when (name) {
            "devinfo" -> listOf(row("ver" to version, "vid" to vid, "pid" to pid, "name" to this.name, "modeName" to "gp", "version" to version))
            "bat" -> listOf(row("bat" to batteryPercent))
            "mtu" -> listOf(row("mtu" to mtu))
            "rkey" -> listOf(row("mod" to map.toString().toInt(), "ks" to (settings["rkey:$map"] ?: emptyList<Any>())))
            "macro_info" -> listOf(row("max" to 64, "ks" to listOf(23, 24, 25, 26, 27, 28)))
            "macro" -> listOf(settings["macro:$map"] ?: row("k" to map.toString().toInt(), "ty" to 0, "ct" to 0, "sps" to emptyList<Any>()))
            "gp" -> settings["gp:$map"] ?: emptyList<Any>()
            else -> settings[name]
        }
        val rows = (map as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        when (name) {
            "rkey" -> rows.forEach { settings["rkey:${it["mod"]}"] = it["ks"] }
            "macro" -> rows.forEach { settings["macro:${it["k"]}"] = it }
            "gp" -> settings["gp:${request["type"]}"] = map
            "key_test" -> keyTestEnabled = rows.firstOrNull()?.get("sw") == 1
            "reset" -> settings = defaults()
            else -> settings[name] = map
        }
        return listOf(row("ret" to 0))
    }

    // JieLi OTA frames (see stubs/com/jieli/jl_bt_ota/impl/BluetoothOTAManager.java): target info and firmware chunks.
    private fun ota(frame: ByteArray): List<ByteArray> = when (frame[2].toInt()) {
        0x01 -> listOf(byteArrayOf(0xC1.toByte(), 0x4A, 0x81.toByte(), 0, (version shr 8).toByte(), version.toByte()) + "V${version.toString(16)}".encodeToByteArray())
        0x02 -> {
            fun int(at: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (frame[at + i].toInt() and 0xFF) }
            if (int(3) == 0) otaImage.reset()
            // A chunk that does not continue the image is dropped, so the image never completes.
            if (int(3) == otaImage.size()) {
                otaImage.write(frame, 11, frame.size - 11)
                // The image ends in "VERSION=910" (see the vendor stand-in): the device runs it after the transfer's reboot.
                if (otaImage.size() == int(7)) otaImage.toByteArray().decodeToString().substringAfterLast("VERSION=", "").toIntOrNull(16)?.let { version = it }
            }
            emptyList()
        }
        else -> emptyList()
    }

    private fun notifications(message: Any?): List<ByteArray> {
        val packer = MessagePack.newDefaultBufferPacker()
        pack(packer, message)
        packer.close()
        return packer.toByteArray().toList().chunked((mtu - 3).coerceAtLeast(1)).map { it.toByteArray() }
    }

    private fun pack(packer: MessageBufferPacker, value: Any?) {
        when (value) {
            null -> packer.packNil()
            is Int -> packer.packInt(value)
            is Long -> packer.packLong(value)
            is Boolean -> packer.packBoolean(value)
            is String -> packer.packString(value)
            is Map<*, *> -> {
                packer.packMapHeader(value.size)
                value.forEach { (k, v) -> packer.packString(k.toString()); pack(packer, v) }
            }
            is List<*> -> {
                packer.packArrayHeader(value.size)
                value.forEach { pack(packer, it) }
            }
            else -> packer.packString(value.toString())
        }
    }

    private fun plain(value: Value): Any? = when (value.valueType) {
        ValueType.NIL -> null
        ValueType.INTEGER -> value.asIntegerValue().toInt()
        ValueType.BOOLEAN -> value.asBooleanValue().boolean
        ValueType.STRING -> value.asStringValue().asString()
        ValueType.BINARY -> value.asBinaryValue().asByteArray().map { it.toInt() and 0xFF }
        ValueType.ARRAY -> value.asArrayValue().list().map { plain(it) }
        ValueType.MAP -> value.asMapValue().map().entries.associate { (k, v) -> plain(k).toString() to plain(v) }
        else -> value.toString()
    }
}
