/*
 * Builds request packets and parses reply packets for a byte-level gamepad settings protocol.
 * Every outgoing packet goes through request, which puts a fixed nine-byte header ending in the
 * command byte in front of the payload. Incoming bytes go through response, which checks the
 * header markers, picks an 8- or 10-byte header and yields an MTDResponseFrame. notification
 * routes a parsed frame to input-report decoding, to a reply for the awaited command, or to
 * Unrelated. Each setting has a builder that range-checks values and lays out a fixed payload, and
 * a decoder that turns a validated frame's payload back into a model, rejecting short or
 * out-of-range data with MTDProtocolException.
 */
package top.cydatec.android.client.data

object MTDProtocolCodec {
    /**
     * Actions per SET_MACRO page. Thirty actions of 4 bytes plus the 4-byte page header give 124
     * payload bytes, within the 127-byte payload limit.
     */
    const val MAXIMUM_MACRO_ACTIONS_PER_PACKET = 30
    /**
     * Limit on the length byte written by request, which counts the command byte plus the payload,
     * so a payload may hold at most 127 bytes.
     */
    private const val MAXIMUM_DATA_LENGTH = 128

    /**
     * Only the low 8 bits of communication reach the packet; the payload defaults to empty, giving
     * a 9-byte packet with length 1.
     */
    fun request(command: MTDCommand, communication: Int = 0, payload: ByteArray = byteArrayOf()): ByteArray {
        val dataLength = payload.size + 1
        if (dataLength > MAXIMUM_DATA_LENGTH) {
            // The error reports the full packet size, nine header bytes plus the payload; for
            // example, a 128-byte payload is reported as 137.
            throw MTDProtocolException.PacketTooLarge(payload.size + 9)
        }
        // Header layout: 0xEA at 0, the communication value at 2, 0x8B at 3, the data length at 5,
        // 0x5B at 6 and the command at 8. response expects the same 0xEA, 0x8B and 0x5B markers on
        // replies.
        return byteArrayOf(
            0xEA.toByte(),
            0x00,
            communication.toByte(),
            0x8B.toByte(),
            0x00,
            dataLength.toByte(),
            0x5B,
            0x00,
            command.rawValue.toByte(),
        ) + payload
    }

    fun response(data: ByteArray): MTDResponseFrame {
        // Nine bytes is the smallest packet request produces: eight header bytes plus the command.
        if (data.size < 9) throw MTDProtocolException.InvalidFrame
        if (
            data.u(0) != 0xEA ||
            data.u(3) != 0x8B
        ) {
            throw MTDProtocolException.InvalidHeader
        }
        // A little-endian length at offset 8 that covers the rest of the packet moves the command byte to offset 10.
        val littleEndianDataLength = if (data.size >= 10) data.littleEndianUInt16(8) else null
        // Example: take a 14-byte packet whose offsets 8 and 9 give 4 (= 14 - 10) and whose byte
        // 10 is a known command. It takes the 10-byte header, so the command is read at 10 and the
        // payload is bytes 11 to 13. Any mismatch falls back to the 8-byte header with the command
        // at 8.
        val envelopeMatchesWholePacket = littleEndianDataLength == data.size - 10 &&
            data.size >= 11 &&
            MTDCommand.fromRawValue(data.u(10)) != null
        val headerLength = if (envelopeMatchesWholePacket) 10 else 8
        if (
            envelopeMatchesWholePacket &&
            littleEndianDataLength != data.size - headerLength
        ) {
            throw MTDProtocolException.InvalidLength(
                expected = littleEndianDataLength,
                actual = data.size - headerLength,
            )
        }

        val command = data.getOrNull(headerLength)?.toInt()?.and(0xFF)?.let(MTDCommand::fromRawValue)
        // Zeros at positions 6 and 7 are accepted only for input reports. Every other frame must
        // carry 0x5B then 0x00 there, the pair request writes; anything else is rejected as
        // InvalidHeader.
        val senderValid = (
            command == MTDCommand.INPUT_REPORT &&
            data.u(6) == 0x00 &&
            data.u(7) == 0x00
        ) || (
            data.u(6) == 0x5B &&
            data.u(7) == 0x00
        )
        if (!senderValid) {
            throw MTDProtocolException.InvalidHeader
        }

        // mode, communication and resultByte come from header positions 1, 2 and 5. command stays
        // null when the byte is not a known MTDCommand. With the 8-byte header, a 9-byte packet
        // gives an empty payload.
        return MTDResponseFrame(
            mode = data.u(1),
            communication = data.u(2),
            resultByte = data.u(5),
            command = data.getOrNull(headerLength)?.toInt()?.and(0xFF)?.let(MTDCommand::fromRawValue),
            payload = if (data.size > headerLength) data.copyOfRange(headerLength + 1, data.size) else byteArrayOf(),
            usesExtendedLengthHeader = envelopeMatchesWholePacket,
        )
    }

    /**
     * Input reports are checked first, so they surface as Input even while a reply is pending. A
     * frame whose command is null or differs from awaiting is Unrelated, and with awaiting null
     * every non-input frame is Unrelated. Header errors from response propagate.
     */
    fun notification(
        data: ByteArray,
        awaiting: MTDCommand?,
        isRightJoycon: Boolean? = null,
    ): MTDNotification {
        val frame = response(data)
        if (frame.command == MTDCommand.INPUT_REPORT) {
            return MTDNotification.Input(inputReport(frame, isRightJoycon))
        }
        return if (awaiting != null && frame.command == awaiting) {
            MTDNotification.Reply(frame)
        } else {
            MTDNotification.Unrelated
        }
    }

    /**
     * Sends one byte per button in MTDButton.mappingOrder, then a trailing 0. Each byte is the
     * target's raw value, or the button itself when no mapping is set.
     */
    fun setRemappingRequest(configuration: MTDRemappingConfiguration, communication: Int = 0): ByteArray =
        request(
            MTDCommand.SET_REMAPPING,
            communication,
            (MTDButton.mappingOrder.map { button ->
                (configuration.mappings[button] ?: button).rawValue
            } + listOf(0)).toByteArray(),
        )

    /**
     * A RELEASED entry is read back as the button mapping to itself, the same form
     * setRemappingRequest writes for unmapped buttons. The resulting map therefore has an entry
     * for every button in mappingOrder, and extra payload bytes are ignored.
     */
    fun remapping(response: MTDResponseFrame): MTDRemappingConfiguration {
        val payload = response.validated(MTDCommand.GET_REMAPPING).payload
        if (payload.size < MTDButton.mappingOrder.size) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_REMAPPING)
        }
        // Any value that is not a known MTDButton fails the whole decode.
        val mappings = MTDButton.mappingOrder.mapIndexed { index, button ->
            val value = MTDButton.fromRawValue(payload.u(index))
                ?: throw MTDProtocolException.InvalidPayload(MTDCommand.GET_REMAPPING)
            button to (value.takeUnless { it == MTDButton.RELEASED } ?: button)
        }.toMap()
        return MTDRemappingConfiguration(mappings)
    }

    /**
     * Dead zones and compensation must be 0..100. The payload is 8 bytes: inner, outer, invertX
     * and invertY as 1 or 0, compensation, then three zero bytes.
     */
    fun setStickRequest(value: MTDStickConfiguration, communication: Int = 0): ByteArray {
        validatePercentage(value.innerDeadZone, "摇杆内死区")
        validatePercentage(value.outerDeadZone, "摇杆外死区")
        validatePercentage(value.compensation, "死区补偿")
        return request(
            MTDCommand.SET_STICK,
            communication,
            intArrayOf(
                value.innerDeadZone,
                value.outerDeadZone,
                if (value.invertX) 1 else 0,
                if (value.invertY) 1 else 0,
                value.compensation,
                0,
                0,
                0,
            ).toByteArray(),
        )
    }

    /**
     * Needs the first five payload bytes. Percentages above 100 and inversion flags other than 0
     * or 1 are rejected, not clamped.
     */
    fun stick(response: MTDResponseFrame): MTDStickConfiguration {
        val payload = response.validated(MTDCommand.GET_STICK).payload
        if (
            payload.size < 5 ||
            payload.u(4) > 100 ||
            payload.u(0) > 100 ||
            payload.u(1) > 100 ||
            payload.u(2) > 1 ||
            payload.u(3) > 1
        ) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_STICK)
        }
        return MTDStickConfiguration(
            innerDeadZone = payload.u(0),
            outerDeadZone = payload.u(1),
            invertX = payload.u(2) == 1,
            invertY = payload.u(3) == 1,
            compensation = payload.u(4),
        )
    }

    /**
     * Levels outside 0..3 throw before anything is built; the payload is the level followed by
     * four zero bytes.
     */
    fun setVibrationRequest(level: Int, communication: Int = 0): ByteArray {
        if (level !in 0..3) throw MTDProtocolException.ValueOutOfRange("马达强度")
        return request(MTDCommand.SET_VIBRATION, communication, intArrayOf(level, 0, 0, 0, 0).toByteArray())
    }

    /**
     * Accepts only 0..3, the same range setVibrationRequest allows.
     */
    fun vibrationLevel(response: MTDResponseFrame): Int {
        val payload = response.validated(MTDCommand.GET_VIBRATION).payload
        if (payload.isEmpty() || payload.u(0) > 3) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_VIBRATION)
        }
        return payload.u(0)
    }

    /**
     * The payload is the level's raw value, then one mode byte per button in MTDButton.turboOrder
     * (OFF for buttons missing from buttonModes), then four zero bytes.
     */
    fun setTurboRequest(value: MTDTurboConfiguration, communication: Int = 0): ByteArray {
        val bytes = mutableListOf(value.level.rawValue)
        MTDButton.turboOrder.forEach { bytes += (value.buttonModes[it] ?: MTDTurboMode.OFF).rawValue }
        bytes += listOf(0, 0, 0, 0)
        return request(MTDCommand.SET_TURBO, communication, bytes.toByteArray())
    }

    /**
     * Reads the level at index 0 and each turboOrder button's mode at index + 1. An unknown level
     * or mode fails the decode, and bytes beyond those are ignored.
     */
    fun turbo(response: MTDResponseFrame): MTDTurboConfiguration {
        val payload = response.validated(MTDCommand.GET_TURBO).payload
        if (payload.size < MTDButton.turboOrder.size + 1) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_TURBO)
        }
        val level = MTDTurboLevel.fromRawValue(payload.u(0))
            ?: throw MTDProtocolException.InvalidPayload(MTDCommand.GET_TURBO)
        val modes = MTDButton.turboOrder.mapIndexed { index, button ->
            button to (
                MTDTurboMode.fromRawValue(payload.u(index + 1))
                    ?: throw MTDProtocolException.InvalidPayload(MTDCommand.GET_TURBO)
                )
        }.toMap()
        return MTDTurboConfiguration(level, modes)
    }

    /**
     * Splits the actions into SET_MACRO packets to be sent in list order. The total must fit one
     * byte, so there are at most 9 pages with start indexes 0 to 240. Example: 65 actions give
     * pages of 30, 30 and 5 with headers [key, 65, 30, 0], [key, 65, 30, 30] and [key, 65, 5, 60].
     */
    fun setMacroRequests(actions: List<MTDMacroAction>, targetKey: Int, communication: Int = 0): List<ByteArray> {
        if (actions.size > 255 || targetKey !in listOf(0x23, 0x24)) {
            throw MTDProtocolException.ValueOutOfRange("宏目标或动作数")
        }
        // An empty list still yields one page with count 0, so clearing a macro sends a packet.
        val pages = if (actions.isEmpty()) listOf(emptyList()) else actions.chunked(MAXIMUM_MACRO_ACTIONS_PER_PACKET)
        return pages.mapIndexed { pageIndex, page ->
            val bytes = mutableListOf(
                targetKey,
                actions.size,
                page.size,
                pageIndex * MAXIMUM_MACRO_ACTIONS_PER_PACKET,
            )
            // Each action must fit 16 bits and is written as buttons then intervalTicks, low byte
            // first. One bad action throws, and no pages are returned.
            page.forEach { action ->
                if (action.buttons !in 0..0xFFFF || action.intervalTicks !in 0..0xFFFF) {
                    throw MTDProtocolException.ValueOutOfRange("宏动作")
                }
                bytes += listOf(
                    action.buttons and 0xFF,
                    action.buttons shr 8,
                    action.intervalTicks and 0xFF,
                    action.intervalTicks shr 8,
                )
            }
            // Pads every page to 127 bytes, so the length byte is always 128, the maximum request
            // accepts.
            while (bytes.size < 127) bytes += 0
            request(MTDCommand.SET_MACRO, communication, bytes.toByteArray())
        }
    }

    /**
     * The payload is the target key (0x23 or 0x24) and a total count in 0..255, which defaults to
     * 0.
     */
    fun getMacroRequest(targetKey: Int, totalActionCount: Int = 0, communication: Int = 0): ByteArray {
        if (targetKey !in listOf(0x23, 0x24) || totalActionCount !in 0..255) {
            throw MTDProtocolException.ValueOutOfRange("宏目标或动作数")
        }
        return request(
            MTDCommand.GET_MACRO,
            communication,
            intArrayOf(targetKey, totalActionCount).toByteArray(),
        )
    }

    fun macroPage(response: MTDResponseFrame): MTDMacroPage {
        val payload = response.validated(MTDCommand.GET_MACRO).payload
        if (payload.size < 4) throw MTDProtocolException.InvalidPayload(MTDCommand.GET_MACRO)
        val pageActionCount = payload.u(2)
        // The header is target key, total count, page count and start index. A page may hold at
        // most 30 actions, the payload must contain all of them, and start plus count must not
        // pass the total. For example, start 60 with 5 actions needs a total of at least 65.
        if (pageActionCount > 30 || payload.size < 4 + pageActionCount * 4 ||
            payload.u(3) + pageActionCount > payload.u(1)
        ) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_MACRO)
        }
        return MTDMacroPage(
            targetKey = payload.u(0),
            totalActionCount = payload.u(1),
            startIndex = payload.u(3),
            actions = (0 until pageActionCount).map { index ->
                val offset = 4 + index * 4
                // Each action is 4 bytes from offset 4: buttons then intervalTicks, both
                // little-endian, mirroring setMacroRequests.
                MTDMacroAction(
                    buttons = payload.littleEndianUInt16(offset),
                    intervalTicks = payload.littleEndianUInt16(offset + 2),
                )
            },
        )
    }

    /**
     * Brightness and speed must be 0..100 and each colour 0..255. The payload is mode, brightness,
     * red, green, blue, speed.
     */
    fun setRGBRequest(value: MTDRGBConfiguration, communication: Int = 0): ByteArray {
        validatePercentage(value.brightness, "灯光亮度")
        validatePercentage(value.speed, "灯光速度")
        listOf(value.red, value.green, value.blue).forEach {
            if (it !in 0..255) throw MTDProtocolException.ValueOutOfRange("颜色")
        }
        return request(
            MTDCommand.SET_RGB,
            communication,
            intArrayOf(
                value.mode.rawValue,
                value.brightness,
                value.red,
                value.green,
                value.blue,
                value.speed,
            ).toByteArray(),
        )
    }

    /**
     * Reads the same six-byte layout setRGBRequest writes. Brightness or speed above 100, or an
     * unknown mode, is rejected.
     */
    fun rgb(response: MTDResponseFrame): MTDRGBConfiguration {
        val payload = response.validated(MTDCommand.GET_RGB).payload
        if (payload.size < 6 || payload.u(1) > 100 || payload.u(5) > 100) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_RGB)
        }
        val mode = MTDRGBMode.fromRawValue(payload.u(0))
            ?: throw MTDProtocolException.InvalidPayload(MTDCommand.GET_RGB)
        return MTDRGBConfiguration(
            mode = mode,
            brightness = payload.u(1),
            red = payload.u(2),
            green = payload.u(3),
            blue = payload.u(4),
            speed = payload.u(5),
        )
    }

    fun setStickCurveRequest(points: List<MTDStickCurvePoint>, communication: Int = 0): ByteArray {
        if (points.size > 5 || points.any { it.input !in 0..255 || it.output !in 0..255 }) {
            throw MTDProtocolException.ValueOutOfRange("摇杆曲线")
        }
        // The payload is always 11 bytes: the point count, input/output pairs, then zeros for
        // unused slots. For example, two points give [2, i1, o1, i2, o2] plus six zeros.
        return request(
            MTDCommand.SET_STICK_CURVE,
            communication,
            (listOf(points.size) + points.flatMap { listOf(it.input, it.output) } + List((5 - points.size) * 2) { 0 }).toByteArray(),
        )
    }

    /**
     * Reads only the count at index 0 and that many pairs, ignoring trailing padding. A count of 0
     * gives an empty list.
     */
    fun stickCurve(response: MTDResponseFrame): List<MTDStickCurvePoint> {
        val payload = response.validated(MTDCommand.GET_STICK_CURVE).payload
        if (payload.isEmpty() || payload.u(0) > 5 ||
            payload.size < 1 + payload.u(0) * 2
        ) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_STICK_CURVE)
        }
        return (0 until payload.u(0)).map { index ->
            MTDStickCurvePoint(
                input = payload.u(1 + index * 2),
                output = payload.u(2 + index * 2),
            )
        }
    }

    fun setMacroLoopRequest(value: MTDMacroLoopConfiguration, communication: Int = 0): ByteArray {
        if (value.intervalTicks !in 0..0xFFFF) {
            throw MTDProtocolException.ValueOutOfRange("宏循环间隔")
        }
        // The flag is inverted on the wire: enabled is written as 0 and disabled as 1, followed by
        // the interval's low byte then high byte.
        return request(
            MTDCommand.SET_MACRO_LOOP,
            communication,
            intArrayOf(if (value.enabled) 0 else 1, value.intervalTicks and 0xFF, value.intervalTicks shr 8).toByteArray(),
        )
    }

    /**
     * Decodes with the same inversion, so 0 means enabled; flag values above 1 are rejected.
     */
    fun macroLoop(response: MTDResponseFrame): MTDMacroLoopConfiguration {
        val payload = response.validated(MTDCommand.GET_MACRO_LOOP).payload
        if (payload.size < 3 || payload.u(0) > 1) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_MACRO_LOOP)
        }
        return MTDMacroLoopConfiguration(
            enabled = payload.u(0) == 0,
            intervalTicks = payload.littleEndianUInt16(1),
        )
    }

    /**
     * Returns the first payload byte read as unsigned. An empty payload throws, and no upper bound
     * is checked.
     */
    fun sleepTime(response: MTDResponseFrame): Int =
        response.validated(MTDCommand.GET_SLEEP_TIME).payload.firstOrNull()?.toInt()?.and(0xFF)
            ?: throw MTDProtocolException.InvalidPayload(MTDCommand.GET_SLEEP_TIME)

    /**
     * Accepts only 0..100.
     */
    fun powerLevel(response: MTDResponseFrame): Int {
        val payload = response.validated(MTDCommand.GET_POWER_LEVEL).payload
        if (payload.isEmpty() || payload.u(0) > 100) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_POWER_LEVEL)
        }
        return payload.u(0)
    }

    /**
     * The payload is the minutes followed by four zero bytes.
     */
    fun setSleepTimeRequest(minutes: Int, communication: Int = 0): ByteArray {
        if (minutes !in 0..255) throw MTDProtocolException.ValueOutOfRange("休眠时间")
        return request(MTDCommand.SET_SLEEP_TIME, communication, intArrayOf(minutes, 0, 0, 0, 0).toByteArray())
    }

    /**
     * Only START_CALIBRATION passes; any other command throws UnexpectedCommand naming both. The
     * payload is the type's raw value and four zero bytes.
     */
    fun calibrationRequest(
        command: MTDCommand,
        type: MTDCalibrationType,
        communication: Int = 0,
    ): ByteArray {
        if (command != MTDCommand.START_CALIBRATION) {
            throw MTDProtocolException.UnexpectedCommand(MTDCommand.START_CALIBRATION, command)
        }
        return request(command, communication, intArrayOf(type.rawValue, 0, 0, 0, 0).toByteArray())
    }

    /**
     * Splits the first 24 payload bytes into two 12-byte input states, bytes 0–11 and 12–23,
     * ignoring anything after. isRightJoycon is applied to both halves.
     */
    fun inputReport(
        response: MTDResponseFrame,
        isRightJoycon: Boolean? = null,
    ): MTDInputReport {
        val payload = response.validated(MTDCommand.INPUT_REPORT).payload
        if (payload.size < 24) throw MTDProtocolException.InvalidPayload(MTDCommand.INPUT_REPORT)
        // copyOfRange gives each half its own array, so the zeroing in inputState does not alter
        // the frame's payload.
        fun input(start: Int) = inputState(payload.copyOfRange(start, start + 12), isRightJoycon)
        return MTDInputReport(input(0), input(12))
    }

    /**
     * Each 12-byte block holds left buttons at 0 and 1, left stick X and Y at 2 and 4, right
     * buttons at 6 and 7, and right stick X and Y at 8 and 10.
     */
    private fun inputState(
        payload: ByteArray,
        isRightJoycon: Boolean?,
    ): MTDGamepadInputState {
        if (payload.size != 12) throw MTDProtocolException.InvalidPayload(MTDCommand.INPUT_REPORT)
        // For one-sided input, the other half is zeroed before any bit is read. true clears bytes
        // 0–5 (left buttons and stick), false clears bytes 6–11, and null keeps both.
        isRightJoycon?.let {
            val start = if (it) 0 else 6
            val end = if (it) 6 else 12
            payload.fill(0, start, end)
        }
        // linkedSetOf keeps insertion order, so buttons come out in the order the bytes and bits
        // below are checked.
        val buttons = linkedSetOf<MTDButton>()
        fun append(raw: Int, pairs: List<Pair<Int, MTDButton>>) {
            pairs.forEach { (bit, button) ->
                if (raw and (1 shl bit) != 0) buttons += button
            }
        }
        append(
            payload.u(0),
            listOf(
                0 to MTDButton.RIGHT,
                1 to MTDButton.LEFT,
                2 to MTDButton.DOWN,
                3 to MTDButton.UP,
                4 to MTDButton.LEFT_STICK,
                5 to MTDButton.MINUS,
                6 to MTDButton.ZL,
                7 to MTDButton.L,
            ),
        )
        append(
            payload.u(1),
            listOf(2 to MTDButton.CAPTURE, 3 to MTDButton.LEFT_SETTING),
        )
        append(
            payload.u(6),
            listOf(
                0 to MTDButton.Y,
                1 to MTDButton.X,
                2 to MTDButton.B,
                3 to MTDButton.A,
                4 to MTDButton.RIGHT_STICK,
                5 to MTDButton.PLUS,
                6 to MTDButton.ZR,
                7 to MTDButton.R,
            ),
        )
        append(
            payload.u(7),
            listOf(2 to MTDButton.C, 3 to MTDButton.RIGHT_SETTING, 5 to MTDButton.HOME),
        )
        val auxiliary = linkedSetOf<MTDInputAuxiliaryButton>()
        // SL and SR use bits 0 and 1 of either side's second button byte, so pressing one on both
        // sides still gives a single entry. The macro keys use 0x40 on their own side.
        if ((payload.u(1) and 0x01) != 0 || (payload.u(7) and 0x01) != 0) {
            auxiliary += MTDInputAuxiliaryButton.SL
        }
        if ((payload.u(1) and 0x02) != 0 || (payload.u(7) and 0x02) != 0) {
            auxiliary += MTDInputAuxiliaryButton.SR
        }
        if ((payload.u(1) and 0x40) != 0) {
            auxiliary += MTDInputAuxiliaryButton.LEFT_MACRO
        }
        if ((payload.u(7) and 0x40) != 0) {
            auxiliary += MTDInputAuxiliaryButton.RIGHT_MACRO
        }
        // Turbo uses bit 0x10 from either side's second button byte.
        if ((payload.u(1) or payload.u(7)) and 0x10 != 0) {
            auxiliary += MTDInputAuxiliaryButton.TURBO
        }

        return MTDGamepadInputState(
            pressedButtons = buttons,
            pressedAuxiliaryButtons = auxiliary,
            leftX = payload.littleEndianShort(2),
            leftY = payload.littleEndianShort(4),
            rightX = payload.littleEndianShort(8),
            rightY = payload.littleEndianShort(10),
        )
    }

    /**
     * Packs an input state into a 16-bit action mask. Left and right counterparts share bits
     * (RIGHT and Y 0x0001, UP and A 0x0008, CAPTURE and C 0x0400), SL and SR take 0x0100 and
     * 0x0200, and either stick past ±6000 sets a direction bit. The result stays in 0..0xFFFF, the
     * range setMacroRequests accepts for buttons. Example: A with leftX 7000 gives 0x0008 or
     * 0x1000 = 0x1008.
     */
    fun macroMask(state: MTDGamepadInputState): Int {
        var mask = 0
        mapOf(
            MTDButton.RIGHT to 0x0001,
            MTDButton.Y to 0x0001,
            MTDButton.LEFT to 0x0002,
            MTDButton.X to 0x0002,
            MTDButton.DOWN to 0x0004,
            MTDButton.B to 0x0004,
            MTDButton.UP to 0x0008,
            MTDButton.A to 0x0008,
            MTDButton.LEFT_STICK to 0x0010,
            MTDButton.RIGHT_STICK to 0x0010,
            MTDButton.MINUS to 0x0020,
            MTDButton.PLUS to 0x0020,
            MTDButton.ZL to 0x0040,
            MTDButton.ZR to 0x0040,
            MTDButton.L to 0x0080,
            MTDButton.R to 0x0080,
            MTDButton.CAPTURE to 0x0400,
            MTDButton.C to 0x0400,
        ).forEach { (button, value) ->
            if (button in state.pressedButtons) mask = mask or value
        }
        if (MTDInputAuxiliaryButton.SL in state.pressedAuxiliaryButtons) mask = mask or 0x0100
        if (MTDInputAuxiliaryButton.SR in state.pressedAuxiliaryButtons) mask = mask or 0x0200
        // Thresholds are strict, so an axis at exactly 6000 or -6000 sets nothing. Positive X sets
        // 0x1000, negative X 0x2000, negative Y 0x4000 and positive Y 0x8000, with both sticks
        // feeding the same bits.
        if (state.leftX > 6000 || state.rightX > 6000) mask = mask or 0x1000
        if (state.leftX < -6000 || state.rightX < -6000) mask = mask or 0x2000
        if (state.leftY < -6000 || state.rightY < -6000) mask = mask or 0x4000
        if (state.leftY > 6000 || state.rightY > 6000) mask = mask or 0x8000.toInt()
        return mask
    }

    /**
     * The range is inclusive, so 0 and 100 both pass; field only labels the exception.
     */
    private fun validatePercentage(value: Int, field: String) {
        if (value !in 0..100) throw MTDProtocolException.ValueOutOfRange(field)
    }
}
