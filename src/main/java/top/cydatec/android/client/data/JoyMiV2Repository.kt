/*
 * Maps the controller's command protocol onto typed Kotlin models. Each getter sends a g_* command
 * through read, takes the answer as rows of maps and builds model objects with lenient number
 * parsing, where absent fields become 0 unless a default is given. Each setter turns its models
 * back into maps under the same short field names, mostly passing them through a
 * JoyMiV2ProtocolDiagnostic typed payload builder, and sends an s_* command through write. The
 * object keeps no state of its own; failed reads give null and failed writes give false, each
 * after a logged warning. The top-level retry helper polls a mode reader until it gets a value or
 * the link drops.
 */
package top.cydatec.android.client.data

import android.util.Log
import kotlinx.coroutines.delay

object JoyMiV2Repository {

    /**
     * Unlike read, this does not catch exceptions from the request, so a CommandTimeoutException
     * reaches the caller, which readJoyMiV2ModeWithRetry relies on to retry.
     */
    suspend fun getMode(): Int? {
        val request = mapOf("cmd" to "g_mode", "map" to "all")
        val response = JoyMiManager.sendJoyMiJsonRequest(request, "g_mode")
        return parseMode(response).also { mode ->
            if (mode == null) {
                // The raw response is logged so an unexpected g_mode shape can be seen; the
                // function still returns null.
                Log.w("JoyMiV2Repository", "Unable to parse g_mode response: $response")
            }
        }
    }

    /**
     * The mode is clamped before being sent as an unsigned byte, so 300 is sent as 255 and -1 as
     * 0.
     */
    suspend fun setMode(mode: Int): Boolean =
        write("s_mode", listOf(mapOf("mode" to JoyMiMsgPackInt(mode.coerceIn(0, 0xFF), JoyMiMsgPackIntType.UINT8))))

    /** g_mode answers one row {"mode": n}; a bare number is read too. */
    private fun parseMode(response: Any?): Int? = when (response) {
        is Number -> response.toInt()
        else -> rows(response).firstOrNull()?.let { asIntOrNull(it["mode"]) }
    }

    /**
     * Only the first row is used; missing numbers become 0 and a missing name becomes an empty
     * string.
     */
    suspend fun getDeviceInfo(): JoyMiV2DeviceInfo? = read("g_devinfo")?.firstOrNull()?.let { row ->
        JoyMiV2DeviceInfo(
            version = asInt(row["ver"]),
            vid = asInt(row["vid"]),
            pid = asInt(row["pid"]),
            name = row["name"]?.toString().orEmpty()
        )
    }

    /**
     * Null both when the request fails and when bat is absent or not numeric.
     */
    suspend fun getBatteryLevel(): Int? = read("g_bat")?.firstOrNull()?.let { asIntOrNull(it["bat"]) }

    /** Remap entries of one HID mode (JoyMiV2Protocol.MAP_*_MODE). */
    suspend fun getRemapConfigs(mode: Int): List<JoyMiV2RemapConfig>? =
        read("g_rkey", mode.toString())?.firstOrNull { asIntOrNull(it["mod"]) == null || asInt(it["mod"]) == mode }
            ?.let { row ->
                (row["ks"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { k ->
                    JoyMiV2RemapConfig(
                        key = asInt(k["k"]),
                        type = asInt(k["ty"]),
                        mode = asInt(k["m"]),
                        parameter = asInt(k["p"]),
                        turboIntervalMs = asInt(k["s"]),
                        remapKeys = asIntList(k["rk"])
                    )
                }
            }

    /**
     * The mode and key fields go out as plain Ints; if the typed builder yields null, write
     * returns false without sending anything.
     */
    suspend fun setRemapConfigs(configs: List<JoyMiV2RemapConfig>, mode: Int): Boolean =
        write("s_rkey", JoyMiV2ProtocolDiagnostic.typedRkeyPayload(listOf(mapOf(
            "mod" to mode,
            "ks" to configs.map { mapOf("k" to it.key, "ty" to it.type, "m" to it.mode, "p" to it.parameter, "s" to it.turboIntervalMs, "rk" to it.remapKeys) }
        ))))

    /**
     * Every row becomes one entry; clp falls back to 100 when absent, while the other fields fall
     * back to 0.
     */
    suspend fun getJoystickConfigs(): List<JoyMiV2JoystickConfig>? = read("g_joy")?.map { row ->
        JoyMiV2JoystickConfig(
            side = asInt(row["lr_joy"]),
            midDeadZone = asInt(row["mid_dz"]),
            edgeDeadZone = asInt(row["edg_dz"]),
            circleLimit = asInt(row["clp"], 100),
            xReverse = asInt(row["x_rev"]),
            yReverse = asInt(row["y_rev"])
        )
    }

    /**
     * Uses the same field names that getJoystickConfigs reads, so a list that was read can be
     * written back unchanged.
     */
    suspend fun setJoystickConfigs(configs: List<JoyMiV2JoystickConfig>): Boolean =
        write("s_joy", JoyMiV2ProtocolDiagnostic.typedJoystickPayload(configs.map {
            mapOf("lr_joy" to it.side, "mid_dz" to it.midDeadZone, "edg_dz" to it.edgeDeadZone, "clp" to it.circleLimit, "x_rev" to it.xReverse, "y_rev" to it.yReverse)
        }))

    /**
     * p_xy may arrive as a number list or a byte string; both become unsigned Ints through
     * asIntList.
     */
    suspend fun getJoystickCurveConfigs(): List<JoyMiV2JoystickCurveConfig>? = read("g_joycur")?.map { row ->
        JoyMiV2JoystickCurveConfig(side = asInt(row["lr_joy"]), points = asIntList(row["p_xy"]))
    }

    suspend fun setJoystickCurveConfigs(configs: List<JoyMiV2JoystickCurveConfig>): Boolean =
        write("s_joycur", JoyMiV2ProtocolDiagnostic.typedJoystickCurvePayload(configs.map {
            // Each curve is always sent with type 0 and en 1, whatever the device reported; the
            // reader ignores those two fields.
            mapOf("lr_joy" to it.side, "type" to 0, "en" to 1, "p_xy" to it.points)
        }))

    /**
     * Only the first row is read; a missing v1 or v2 becomes 0.
     */
    suspend fun getVibrationConfig(): JoyMiV2VibrationConfig? = read("g_vib")?.firstOrNull()?.let { row ->
        JoyMiV2VibrationConfig(motor1 = asInt(row["v1"]), motor2 = asInt(row["v2"]))
    }

    suspend fun setVibrationConfig(config: JoyMiV2VibrationConfig): Boolean =
        write("s_vib", JoyMiV2ProtocolDiagnostic.typedVibrationPayload(listOf(mapOf("v1" to config.motor1, "v2" to config.motor2))))

    suspend fun getSleepConfig(): JoyMiSleepConfig? = read("g_slp_t")?.firstOrNull()?.let { row ->
        JoyMiSleepConfig(discon = asInt(row["discon"]), con = asInt(row["con"]))
    }

    suspend fun setSleepConfig(config: JoyMiSleepConfig): Boolean {
        // The values written are the ones deviceWritableValue returns, not the raw fields of
        // config.
        val writable = config.deviceWritableValue()
        return write("s_slp_t", JoyMiV2ProtocolDiagnostic.typedSleepPayload(listOf(mapOf("discon" to writable.discon, "con" to writable.con))))
    }

    /**
     * t, pd, sx and sy stay null when absent or unparseable, unlike k, m, x and y, which fall back
     * to 0.
     */
    suspend fun getTouchConfigs(): List<JoyMiTouchConfig>? = read("g_mt")?.map { row ->
        JoyMiTouchConfig(
            key = asInt(row["k"]),
            mode = asInt(row["m"]),
            times = asIntOrNull(row["t"]),
            period = asIntOrNull(row["pd"]),
            sidx = asIntOrNull(row["sx"]),
            sidy = asIntOrNull(row["sy"]),
            x = asInt(row["x"]),
            y = asInt(row["y"])
        )
    }

    suspend fun setTouchConfigs(configs: List<JoyMiTouchConfig>): Boolean =
        write("s_mt", JoyMiV2ProtocolDiagnostic.typedTouchPayload(configs.map {
            // Null optional fields are put into the map as they are; the typed builder receives
            // them unchanged.
            mapOf("k" to it.key, "m" to it.mode, "t" to it.times, "pd" to it.period, "sx" to it.sidx, "sy" to it.sidy, "x" to it.x, "y" to it.y)
        }))

    /**
     * Only the first row is used, and each missing field becomes 0.
     */
    suspend fun getScreenConfig(): JoyMiScreenConfig? = read("g_screen")?.firstOrNull()?.let { row ->
        JoyMiScreenConfig(
            ios_ver = asInt(row["ios_ver"]),
            ios_x = asInt(row["ios_x"]),
            ios_y = asInt(row["ios_y"]),
            andr_x = asInt(row["andr_x"]),
            andr_y = asInt(row["andr_y"])
        )
    }

    suspend fun setScreenConfig(config: JoyMiScreenConfig): Boolean =
        write("s_screen", JoyMiV2ProtocolDiagnostic.typedScreenPayload(listOf(mapOf(
            "ios_ver" to config.ios_ver, "ios_x" to config.ios_x, "ios_y" to config.ios_y, "andr_x" to config.andr_x, "andr_y" to config.andr_y
        ))))

    /**
     * max gives the step limit and ks the keys that can take a macro.
     */
    suspend fun getMacroInfo(): JoyMiV2MacroInfo? = read("g_macro_info")?.firstOrNull()?.let { row ->
        JoyMiV2MacroInfo(maxSteps = asInt(row["max"]), keys = asIntList(row["ks"]))
    }

    /**
     * The key is sent as the map argument; if the answer lacks k, the requested key is used.
     */
    suspend fun getMacroConfig(key: Int): JoyMiV2MacroConfig? = read("g_macro", key.toString())?.firstOrNull()?.let { row ->
        JoyMiV2MacroConfig(
            key = asInt(row["k"], key),
            triggerType = asInt(row["ty"]),
            cycleTime = asInt(row["ct"]),
            steps = (row["sps"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { step ->
                JoyMiV2MacroStep(
                    intervalMs = asInt(step["st"]).toLong(),
                    durationMs = asInt(step["dt"]).toLong(),
                    keys = asIntList(step["rk"])
                )
            }
        )
    }

    /**
     * Step times held as Long are narrowed with toInt for the payload, matching the Int values
     * that getMacroConfig reads.
     */
    suspend fun setMacroConfig(config: JoyMiV2MacroConfig): Boolean =
        write("s_macro", JoyMiV2ProtocolDiagnostic.typedMacroPayload(listOf(mapOf(
            "k" to config.key,
            "ty" to config.triggerType,
            "ct" to config.cycleTime,
            "sps" to config.steps.map { mapOf("st" to it.intervalMs.toInt(), "dt" to it.durationMs.toInt(), "rk" to it.keys) }
        ))))

    /** Turns the unsolicited g_kt key-test reports on or off. */
    suspend fun setKeyTestEnabled(enabled: Boolean): Boolean =
        write("s_key_test", listOf(mapOf("sw" to JoyMiMsgPackInt(if (enabled) 1 else 0, JoyMiMsgPackIntType.UINT8))))

    /**
     * The reset is sent with a fixed rst value of 0 typed as an unsigned byte.
     */
    suspend fun restoreFactorySettings(): Boolean =
        write("s_reset", listOf(mapOf("rst" to JoyMiMsgPackInt(0, JoyMiMsgPackIntType.UINT8))))

    /** Rows of a g_* answer, or null when the request failed. */
    private suspend fun read(cmd: String, map: String = "all"): List<Map<*, *>>? = try {
        // A successful answer that is neither a list nor a map gives an empty list, not null, so
        // first-row callers still get null.
        rows(JoyMiManager.sendJoyMiJsonRequest(mapOf("cmd" to cmd, "map" to map), cmd))
    } catch (e: Exception) {
        // Any Exception is logged with the command name and becomes null.
        Log.w("JoyMiV2Repository", "$cmd failed: ${e.message}")
        null
    }

    /** True once the device answers the s_* request; an empty payload is not sent. */
    private suspend fun write(cmd: String, payload: Any?): Boolean {
        // A null payload, as a typed builder can return, counts as failure.
        if (payload == null) return false
        return try {
            // The answer's content is ignored; returning without an exception is the success
            // signal.
            JoyMiManager.sendJoyMiJsonRequest(mapOf("cmd" to cmd, "map" to payload), cmd)
            true
        } catch (e: Exception) {
            Log.w("JoyMiV2Repository", "$cmd failed: ${e.message}")
            false
        }
    }

    /**
     * A list keeps only its map elements, so [{...}, 5] gives one row; a single map becomes a
     * one-row list.
     */
    private fun rows(payload: Any?): List<Map<*, *>> = when (payload) {
        is List<*> -> payload.mapNotNull { it as? Map<*, *> }
        is Map<*, *> -> listOf(payload)
        else -> emptyList()
    }

    /**
     * Numbers are truncated, so 2.7 gives 2; strings are parsed as decimal, so "12" gives 12 and
     * "x" gives null.
     */
    private fun asIntOrNull(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Any value that asIntOrNull cannot read yields the default.
     */
    private fun asInt(value: Any?, default: Int = 0): Int = asIntOrNull(value) ?: default

    /** Byte strings are read unsigned. */
    private fun asIntList(value: Any?): List<Int> = when (value) {
        is List<*> -> value.mapNotNull { asIntOrNull(it) }
        is ByteArray -> value.map { it.toInt() and 0xFF }
        else -> emptyList()
    }
}

/**
 * Reads the mode up to three times, stopping with null as soon as isConnected reports false, and
 * lets exceptions other than CommandTimeoutException propagate.
 */
internal suspend fun readJoyMiV2ModeWithRetry(
    isConnected: () -> Boolean,
    readMode: suspend () -> Int?,
    retryDelayMillis: Long = 300L,
): Int? {
    // Three attempts with a delay only between them: at most two waits, 600 ms with the default
    // delay.
    for (attempt in 0 until 3) {
        if (!isConnected()) {
            return null
        }

        try {
            val mode = readMode()
            // A value read just as the link dropped is discarded, so a stale mode is never
            // returned after disconnection.
            if (!isConnected()) {
                return null
            }
            // A null mode, such as an unparseable answer, is retried just like a timeout.
            if (mode != null) {
                return mode
            }
        } catch (_: CommandTimeoutException) {
            // 超时后重试，最后一次失败视为状态未知。
        }

        // No wait follows the last attempt, so the function returns null as soon as it fails.
        if (attempt < 2) {
            delay(retryDelayMillis)
        }
    }

    // Reached only after all three attempts time out or return null.
    return null
}
