/*
 * Runs a fixed, ordered sequence of JoyMi v2 read and write requests against the connected device
 * through JoyMiManager and returns a plain-text report. runAll drives the sequence. Each sent step
 * goes through runRequest, which logs the request and its MessagePack hex, sends it, and counts a
 * pass or a fail, while skip counts steps that are not sent. Write-back steps take the payload
 * returned by the read just before them and rebuild it with a typed*Payload function that wraps
 * every field in a fixed-width JoyMiMsgPackInt. One ProtocolLogWriter per run holds the report
 * text and the three counters, and hands the growing text to the caller after every line.
 */
package top.cydatec.android.client.data

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.msgpack.core.MessagePack

/**
 * JoyMi v2 runtime protocol prober.
 *
 * - read/query command must return data under the same command cmd value;
 * - write-back tests must use the payload returned by the read command, not hand-built defaults;
 * - g_kt is unsolicited and must not be treated as a normal request/response command;
 * - destructive reset operations are skipped unless explicitly enabled.
 */
object JoyMiV2ProtocolDiagnostic {
    /**
     * Tag used when each report line is also written to Android logcat.
     */
    private const val TAG = "JoyMiV2ProtocolDiagnostic"

    /**
     * includeWriteBack gates every command sent through runTypedWrite and runTypedWriteBack, while
     * includeUnsafeReset alone decides whether s_reset is sent.
     */
    data class Options(
        val includeWriteBack: Boolean = true,
        val includeUnsafeReset: Boolean = false,
    )

    /**
     * Suspends for each device reply and then for 120 ms more after each success. Steps run
     * strictly in the written order, so each write-back follows the read whose result it reuses. A
     * failed step does not stop the run; only cancellation does.
     */
    suspend fun runAll(
        options: Options = Options(),
        onLog: (String) -> Unit = {}
    ): String {
        val out = ProtocolLogWriter(onLog)
        out.line("# JoyMi v2 protocol diagnostic")
        out.line("timeMs=${System.currentTimeMillis()}")
        out.line("connected=${JoyMiManager.isConnected()}")
        out.line("device=${JoyMiManager.deviceInfoState.value}")
        out.line("options=$options")
        out.line("")

        // Without a connection the report ends here, with no counters changed and no summary
        // section.
        if (!JoyMiManager.isConnected()) {
            out.line("[FAIL] JoyMiManager is not connected. Connect JoyMi v2 device before running.")
            return out.content()
        }

        // The device info result is only printed and is not used by later steps; a failed read
        // prints null.
        val deviceInfoRead = runRequest(out, "g_devinfo", cmd("g_devinfo", "all"))
        out.line("deviceInfoPayload=${formatPlain(deviceInfoRead)}")
        out.line("")

        // Battery and MTU replies are checked only for pass or fail, and their results are
        // discarded.
        runRequest(out, "g_bat", cmd("g_bat", "all"))
        runRequest(out, "g_mtu", cmd("g_mtu", "all"))

        runRequest(out, "g_mode", cmd("g_mode", "all"))
        skip(out, "s_mode", "skipped because switching HID mode may disconnect BLE")

        // The key-test switch uses hand-built values, enable (1) then disable (0), so the disable
        // write is the last one sent.
        runTypedWrite(
            out = out,
            options = options,
            name = "s_key_test enable uint8",
            cmd = "s_key_test",
            payload = listOf(mapOf("sw" to u8(1)))
        )
        runTypedWrite(
            out = out,
            options = options,
            name = "s_key_test disable uint8",
            cmd = "s_key_test",
            payload = listOf(mapOf("sw" to u8(0)))
        )

        // g_kt is counted as a skip and never sent.
        skip(out, "g_kt", "unsolicited key-test report; verify through key test screen or macro recording")

        // Only map "4" is read, with the reply matched on g_rkey. A failed read gives null, so the
        // s_rkey write-back below becomes a skip rather than a fail.
        val rkeyRead = runRequest(out, "g_rkey gamepad map=\"4\"", cmd("g_rkey", "4"), responseCmd = "g_rkey")
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_rkey write-back uint8/uint16",
            cmd = "s_rkey",
            payload = rkeyRead,
            transform = ::typedRkeyPayload
        )

        // Each key listed in the info reply gets its own read and write-back pair, so the number
        // of report steps grows with the key count.
        val macroInfoRead = runRequest(out, "g_macro_info", cmd("g_macro_info", "all"))
        val macroKeys = extractMacroKeys(macroInfoRead)
        out.line("macroKeys=$macroKeys")
        // An empty key list, including one caused by a failed info read, counts as a single skip
        // for the whole macro section.
        if (macroKeys.isEmpty()) {
            skip(out, "g_macro/s_macro", "g_macro_info returned no supported macro keys")
        } else {
            macroKeys.forEach { key ->
                val macroRead = runRequest(out, "g_macro map=\"$key\"", cmd("g_macro", key.toString()), responseCmd = "g_macro")
                runTypedWriteBack(
                    out = out,
                    options = options,
                    name = "s_macro write-back uint8/uint16 key=$key",
                    cmd = "s_macro",
                    payload = macroRead,
                    transform = ::typedMacroPayload
                )
            }
        }

        // The touch, joystick, curve, vibration, screen and sleep sections all follow this
        // read-then-typed-write-back pattern, and each write-back depends only on the read
        // directly before it.
        val mtRead = runRequest(out, "g_mt", cmd("g_mt", "all"))
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_mt write-back uint8/int8/uint16",
            cmd = "s_mt",
            payload = mtRead,
            transform = ::typedTouchPayload
        )

        val joyRead = runRequest(out, "g_joy", cmd("g_joy", "all"))
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_joy write-back uint8",
            cmd = "s_joy",
            payload = joyRead,
            transform = ::typedJoystickPayload
        )

        val joycurRead = runRequest(out, "g_joycur", cmd("g_joycur", "all"))
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_joycur write-back uint8",
            cmd = "s_joycur",
            payload = joycurRead,
            transform = ::typedJoystickCurvePayload
        )

        val vibRead = runRequest(out, "g_vib", cmd("g_vib", "all"))
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_vib write-back uint8",
            cmd = "s_vib",
            payload = vibRead,
            transform = ::typedVibrationPayload
        )

        val screenRead = runRequest(out, "g_screen", cmd("g_screen", "all"))
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_screen write-back uint16/int16",
            cmd = "s_screen",
            payload = screenRead,
            transform = ::typedScreenPayload
        )

        val sleepRead = runRequest(out, "g_slp_t", cmd("g_slp_t", "all"))
        runTypedWriteBack(
            out = out,
            options = options,
            name = "s_slp_t write-back uint16",
            cmd = "s_slp_t",
            payload = sleepRead,
            transform = ::typedSleepPayload
        )

        // s_reset goes straight to runRequest, so includeWriteBack has no effect on it.
        if (!options.includeUnsafeReset) {
            skip(out, "s_reset", "destructive command skipped by default")
        } else {
            runRequest(out, "s_reset unsafe uint8", cmd("s_reset", listOf(mapOf("rst" to u8(0)))), responseCmd = "s_reset")
        }

        // Each step is counted exactly once: runRequest adds to pass or fail, and skip adds to
        // skip.
        out.line("")
        out.line("# Summary")
        out.line("pass=${out.passCount}, fail=${out.failCount}, skip=${out.skipCount}")
        return out.content()
    }

    /**
     * Every request has this two-key shape, where map holds either a selector string such as "all"
     * or a payload list.
     */
    private fun cmd(cmd: String, map: Any?): Map<String, Any?> = mapOf("cmd" to cmd, "map" to map)

    /**
     * Sends the payload as given, with no read first. Returns the reply, or null when the step is
     * skipped or fails.
     */
    private suspend fun runTypedWrite(
        out: ProtocolLogWriter,
        options: Options,
        name: String,
        cmd: String,
        payload: Any?
    ): Any? {
        if (!options.includeWriteBack) {
            skip(out, name, "write disabled")
            return null
        }
        // Only null, an empty list or an empty map stops the send here.
        if (!isSafeWriteBackPayload(payload)) {
            skip(out, name, "empty write payload")
            return null
        }
        return runRequest(out, name, cmd(cmd, payload), responseCmd = cmd)
    }

    /**
     * Returns the reply, or null when the step is skipped or fails.
     */
    private suspend fun runTypedWriteBack(
        out: ProtocolLogWriter,
        options: Options,
        name: String,
        cmd: String,
        payload: Any?,
        transform: (Any?) -> Any?
    ): Any? {
        if (!options.includeWriteBack) {
            skip(out, name, "write-back disabled")
            return null
        }
        // transform receives the raw read result, which is null after a failed read. The typed
        // functions then return null through mapOrNull, and the check below rejects it, so the
        // step counts as a skip.
        val typedPayload = transform(payload)
        if (!isSafeWriteBackPayload(typedPayload)) {
            skip(out, name, "empty or missing read payload, skip typed write-back")
            return null
        }
        return runRequest(out, name, cmd(cmd, typedPayload), responseCmd = cmd)
    }

    /**
     * responseCmd defaults to the request's own cmd, e.g. g_bat for cmd("g_bat", "all"), and is
     * passed to sendJoyMiJsonRequest together with the request.
     */
    private suspend fun runRequest(
        out: ProtocolLogWriter,
        name: String,
        request: Map<String, Any?>,
        responseCmd: String = request["cmd"].toString()
    ): Any? {
        out.line("---- $name ----")
        out.line("REQ ${formatPlain(request)}")
        // Encoding errors are caught inside toMsgPackHex, so they never turn the step into a fail.
        out.line("REQ_MSGPACK_HEX ${toMsgPackHex(request)}")
        // The elapsed time runs from here to the reply and does not include the pause after a
        // success.
        val started = System.currentTimeMillis()
        return try {
            // Any exception other than cancellation counts as a failure and yields null, so later
            // write-backs see null and are skipped rather than failed.
            val response = JoyMiManager.sendJoyMiJsonRequest(request, responseCmd)
            out.passCount += 1
            out.line("[PASS] $name elapsedMs=${System.currentTimeMillis() - started}")
            out.line("RSP ${formatPlain(response)}")
            out.line("")
            // The pause happens only after a success, before the reply is returned.
            delay(120)
            response
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            out.failCount += 1
            out.line("[FAIL] $name elapsedMs=${System.currentTimeMillis() - started}")
            out.line("ERR ${e::class.java.simpleName}: ${e.message}")
            out.line("")
            null
        }
    }

    private fun skip(out: ProtocolLogWriter, name: String, reason: String) {
        out.skipCount += 1
        out.line("---- $name ----")
        out.line("[SKIP] $reason")
        out.line("")
    }

    /**
     * Only null, an empty collection or an empty map is rejected. For example, listOf() is
     * rejected, but listOf(mapOf()) passes because the list has one element.
     */
    private fun isSafeWriteBackPayload(payload: Any?): Boolean = when (payload) {
        null -> false
        is Collection<*> -> payload.isNotEmpty()
        is Map<*, *> -> payload.isNotEmpty()
        else -> true
    }

    /**
     * Reads ks from the first row of a list reply or from a bare map. For example, ks = [1, "2",
     * true] gives [1, 2], and a ByteArray holding bytes 5 and -1 gives [5, 255]. Any other shape,
     * or a missing ks, gives an empty list.
     */
    private fun extractMacroKeys(payload: Any?): List<Int> {
        val map = when (payload) {
            is List<*> -> payload.firstOrNull() as? Map<*, *>
            is Map<*, *> -> payload
            else -> null
        } ?: return emptyList()
        val ks = map["ks"] ?: return emptyList()
        return when (ks) {
            is List<*> -> ks.mapNotNull { value ->
                when (value) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull()
                    else -> null
                }
            }
            is ByteArray -> ks.map { it.toInt() and 0xFF }
            else -> emptyList()
        }
    }

    /**
     * Keeps only the listed fields, so any other key in the read reply is dropped, and a missing
     * field becomes 0. A row with none of the fields still yields a row of zeros, which is sent.
     * Nested ks entries that are not maps are dropped.
     */
    internal fun typedRkeyPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "mod" to u8(row["mod"]),
                    "ks" to (row["ks"] as? List<*>).orEmpty().mapNotNull { item ->
                        (item as? Map<*, *>)?.let { k ->
                            mapOf(
                                "k" to u8(k["k"]),
                                "ty" to u8(k["ty"]),
                                "m" to u8(k["m"]),
                                "p" to u8(k["p"]),
                                "s" to u16(k["s"]),
                                "rk" to asIntList(k["rk"]).map(::u8)
                            )
                        }
                    }
                )
            }

    /**
     * Macro rows keep k, ty and ct, and each map in sps keeps st, dt and rk. For example, a ct of
     * 70000 is clamped to 65535 by u16.
     */
    internal fun typedMacroPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "k" to u8(row["k"]),
                    "ty" to u8(row["ty"]),
                    "ct" to u16(row["ct"]),
                    "sps" to (row["sps"] as? List<*>).orEmpty().mapNotNull { item ->
                        (item as? Map<*, *>)?.let { step ->
                            mapOf(
                                "st" to u16(step["st"]),
                                "dt" to u16(step["dt"]),
                                "rk" to asIntList(step["rk"]).map(::u8)
                            )
                        }
                    }
                )
            }

    /**
     * sx and sy are the only signed fields here and are clamped to -128..127, so an sx of -200 is
     * sent as -128.
     */
    internal fun typedTouchPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "k" to u8(row["k"]),
                    "m" to u8(row["m"]),
                    "t" to u8(row["t"]),
                    "pd" to u8(row["pd"]),
                    "sx" to i8(row["sx"]),
                    "sy" to i8(row["sy"]),
                    "x" to u16(row["x"]),
                    "y" to u16(row["y"])
                )
            }

    internal fun typedJoystickPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "lr_joy" to u8(row["lr_joy"]),
                    "mid_dz" to u8(row["mid_dz"]),
                    "edg_dz" to u8(row["edg_dz"]),
                    "clp" to u8(row["clp"]),
                    "x_rev" to u8(row["x_rev"]),
                    "y_rev" to u8(row["y_rev"])
                )
            }

    /**
     * Every element of p_xy becomes a uint8, and a ByteArray is first read as unsigned bytes.
     */
    internal fun typedJoystickCurvePayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "lr_joy" to u8(row["lr_joy"]),
                    "type" to u8(row["type"]),
                    "en" to u8(row["en"]),
                    "p_xy" to asIntList(row["p_xy"]).map(::u8)
                )
            }

    internal fun typedVibrationPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "v1" to u8(row["v1"]),
                    "v2" to u8(row["v2"])
                )
            }

    /**
     * ios_ver is unsigned 16-bit, while the four offsets are signed 16-bit, so an offset of -40000
     * is clamped to -32768.
     */
    internal fun typedScreenPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "ios_ver" to u16(row["ios_ver"]),
                    "ios_x" to i16(row["ios_x"]),
                    "ios_y" to i16(row["ios_y"]),
                    "andr_x" to i16(row["andr_x"]),
                    "andr_y" to i16(row["andr_y"])
                )
            }

    /**
     * Sleep times keep only discon and con as uint16, and each value is clamped to 0..65535.
     */
    internal fun typedSleepPayload(payload: Any?): Any? =
        asMapList(payload)
            .mapOrNull { row ->
                mapOf(
                    "discon" to u16(row["discon"]),
                    "con" to u16(row["con"])
                )
            }

    // Null when there are no rows to convert.
    private fun List<Map<*, *>>.mapOrNull(transform: (Map<*, *>) -> Map<String, Any?>): List<Map<String, Any?>>? =
        if (isEmpty()) null else map(transform)

    /**
     * A single map is treated as one row. List elements that are not maps are dropped, so a list
     * of strings gives no rows.
     */
    private fun asMapList(value: Any?): List<Map<*, *>> = when (value) {
        is List<*> -> value.mapNotNull { it as? Map<*, *> }
        is Map<*, *> -> listOf(value)
        else -> emptyList()
    }

    /**
     * A JoyMiMsgPackInt is unwrapped to its value, so an already typed payload converts again. A
     * non-numeric string such as "abc", or null, gives the fallback, and doubles truncate, e.g.
     * 2.9 becomes 2.
     */
    private fun asInt(value: Any?, fallback: Int = 0): Int = when (value) {
        is JoyMiMsgPackInt -> value.value
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: fallback
        else -> fallback
    }

    /**
     * Bytes are read as unsigned, so -1 becomes 255. A list element that cannot be read becomes 0
     * rather than being dropped, which keeps the list length.
     */
    private fun asIntList(value: Any?): List<Int> = when (value) {
        is List<*> -> value.map { asInt(it) }
        is ByteArray -> value.map { it.toInt() and 0xFF }
        else -> emptyList()
    }

    /**
     * These converters clamp rather than reject, so an out-of-range value is sent at the nearest
     * bound: u8(300) gives 255 and u8(-5) gives 0, each tagged with its MessagePack width.
     */
    private fun u8(value: Any?): JoyMiMsgPackInt = JoyMiMsgPackInt(asInt(value).coerceIn(0, 0xFF), JoyMiMsgPackIntType.UINT8)
    private fun i8(value: Any?): JoyMiMsgPackInt = JoyMiMsgPackInt(asInt(value).coerceIn(-128, 127), JoyMiMsgPackIntType.INT8)
    private fun u16(value: Any?): JoyMiMsgPackInt = JoyMiMsgPackInt(asInt(value).coerceIn(0, 0xFFFF), JoyMiMsgPackIntType.UINT16)
    private fun i16(value: Any?): JoyMiMsgPackInt = JoyMiMsgPackInt(asInt(value).coerceIn(-32768, 32767), JoyMiMsgPackIntType.INT16)
    /**
     * Int overload, chosen for literal arguments such as u8(1).
     */
    private fun u8(value: Int): JoyMiMsgPackInt = JoyMiMsgPackInt(value.coerceIn(0, 0xFF), JoyMiMsgPackIntType.UINT8)

    /**
     * Renders nested values without quotes, e.g. mapOf("cmd" to "g_bat", "map" to "all") becomes
     * {cmd=g_bat, map=all}. Bytes print as unsigned, so -1 shows as 255.
     */
    private fun formatPlain(value: Any?): String = when (value) {
        null -> "null"
        is ByteArray -> value.joinToString(prefix = "[", postfix = "]") { it.toUByte().toString() }
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { "${formatPlain(it.key)}=${formatPlain(it.value)}" }
        is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]") { formatPlain(it) }
        is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { formatPlain(it) }
        else -> value.toString()
    }

    /**
     * Encodes through JoyMiManager.packPlainValue into a buffer and prints each byte as two
     * lowercase hex digits separated by spaces. Any throwable becomes an encode_error text, so a
     * REQ_MSGPACK_HEX line is always written.
     */
    private fun toMsgPackHex(request: Map<String, Any?>): String {
        return try {
            val packer = MessagePack.newDefaultBufferPacker()
            JoyMiManager.packPlainValue(packer, request)
            packer.close()
            packer.toByteArray().joinToString(separator = " ") { "%02x".format(it) }
        } catch (t: Throwable) {
            "encode_error=${t.message}"
        }
    }

    /**
     * Holds the report text and the three counters for a single run; runRequest and skip update
     * the counters directly.
     */
    private class ProtocolLogWriter(private val onLog: (String) -> Unit) {
        private val builder = StringBuilder()
        var passCount: Int = 0
        var failCount: Int = 0
        var skipCount: Int = 0

        fun line(message: String) {
            builder.append(message).append('\n')
            Log.i(TAG, message)
            // onLog receives the whole report so far, not just the new line, so after the third
            // line it gets all three lines.
            onLog(builder.toString())
        }

        fun content(): String = builder.toString()
    }
}
