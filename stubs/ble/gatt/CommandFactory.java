// Stand-in for the ZX vendor SDK (ble.gatt internals), written from the project's callers; not the maker's code.
package ble.gatt;

import java.util.ArrayList;

import sdk.core.internal.ble.util.AddressChecker;

/**
 * Builds the request frames of the ZX gamepad protocol and holds the tables of its cipher.
 *
 * <p>Frame layout, as BleUtils builds it and BleConnectionManager/DeviceDataParser read it back
 * (values 0..255 before the cipher):
 * <pre>
 *   [0] command
 *   [1] checksum(payload)
 *   [2] sequence   = rolling 4-bit number &lt;&lt; 4 | packet index (0 for single frames)
 *   [3] source id  (getSourceId())
 *   [4 .. n-2] payload
 *   [n-1] checksum(bytes 0 .. n-2)          (appended by addChecksum)
 * </pre>
 * checksum is the sum of the values modulo 256. BleConnectionManager then enciphers bytes 0..n-2
 * with keyTable and the frame's own bytes 2 and 3, and every byte with xorTable from offset 0 or
 * 20 (chosen by bit 1 of the enciphered byte 3); frames of up to 28 bytes fit the tables.
 *
 * <p>Requests (command: payload):
 * <pre>
 *   0x1D status/operation: [0x06, 0xDF, 0xAA, operation 0|1, mode, priority, effect]   (ConnectionState)
 *   0x1D calibration:      [0x03, 0xDF, 0xAB, 0x10]                                    (BleUtils)
 *   0x16 factory reset:    [0x03, 0xDF, 0xA9, 0x02]                                    (BleUtils)
 *   0x90 name [page]   0x91 device info [0x00]   0x93 OTA GUID [page]
 *   0xB0 list query [page, kind]: 1 feature, 2 all keys, 3 keys before change, 4 turbo keys,
 *        5 macro keys, 6 macro step counts, 7 changeable keys
 *   0xB1 rocker [0x00]  0xB2 trigger [0x00]  0xB3 motor [0x00]  0xB4 turbo [0x00]
 *   0xB5 macro [page, macroIndex]  0xB6 keys after change [page]  0xB7 lamplight [page]
 *   0xBB custom data [page]
 *   0x31 rocker, 0x32 trigger, 0x33 motor, 0x34 turbo: one frame, payload as BleUtils lays it out
 *   0x35 macro [macroIndex, chunk], 0x36 key change [chunk], 0x37 lamplight [chunk],
 *   0x3B custom data [chunk]: the data cut into chunks of at most 15 values, sent in order with
 *        the packet index (modulo 16) in the sequence's low 4 bits. The first chunk starts with
 *        the data's length byte (for 0x35: the step byte, see BleUtils.writeDeviceMacroData), so
 *        the device knows when a write is complete. The device acks every packet; the write is
 *        reported once all packets built for it are acked.
 * </pre>
 * Replies are frames of the same layout with type 0x19, the request's sequence in byte 2 and the
 * device's own source id in byte 3. Their payload is one page of the answer: the answer is the
 * stream [length byte, data...] (for 0xB5 with step extension the length byte is the step count's
 * low 8 bits) and page p is stream bytes 15p .. 15p+14; the app asks for the next page until it
 * holds the announced length. Write acks carry a payload of at least one byte. What the data of
 * each answer holds is read by DeviceDataParser.onPacketReceived. Key reports are frames of type
 * 0x1F whose payload after its first byte lists the keys (BleConnectionManager).
 */
public class CommandFactory {
    private static volatile CommandFactory instance;

    /** Source id the app puts in byte 3 of every frame. */
    private static final int SOURCE_ID = 0x01;

    /** List query kinds of command 0xB0 (payload byte 1). */
    private static final int KIND_FEATURE = 1;
    private static final int KIND_ALL_KEYS = 2;
    private static final int KIND_BEFORE_KEY_CHANGE = 3;
    private static final int KIND_TURBO_KEYS = 4;
    private static final int KIND_MACRO_KEYS = 5;
    private static final int KIND_STEP_LIST = 6;
    private static final int KIND_CAN_CHANGE = 7;

    /** Whole-frame XOR table; offsets 0 and 20 are used, so bit 1 of entries 3 and 23 agree. */
    public final int[] xorTable = {
            0x07, 0x8A, 0x39, 0x0E, 0x05, 0x6C, 0x37, 0x5B, 0x6F, 0xAA, 0x95, 0xD3, 0xB2, 0x41, 0x84, 0x4C,
            0x66, 0x84, 0x55, 0x0B, 0x33, 0x30, 0x8F, 0x9A, 0x79, 0xE1, 0xA9, 0x10, 0x4C, 0xDE, 0x12, 0x00,
            0x38, 0x7F, 0x3B, 0x43, 0x05, 0x55, 0x55, 0xB7, 0xF1, 0xE3, 0x90, 0xA2, 0x31, 0x57, 0x11, 0xD1,
    };

    /** Payload key table: payload byte i (from frame byte 4) uses entry i. */
    public final int[] keyTable = {
            0xDB, 0xBB, 0xDF, 0x75, 0x4A, 0x60, 0x60, 0x1E, 0xEF, 0x91, 0xA3, 0x10,
            0x5B, 0x91, 0x39, 0x7B, 0xB1, 0x95, 0x89, 0x3F, 0xED, 0x56, 0x21, 0x88,
    };

    /** Sequence BleUtils gave its last feature query (also tracked in featureCommand). */
    public int featureSequence = -1;
    /** Sequence BleUtils gave its last changeable-keys query (also tracked in canChangeCommand). */
    public int canChangedListSequence = -1;

    /**
     * Sequence of the last 0xB0 query of each kind, recorded by addChecksum; DeviceDataParser
     * compares a 0xB0 reply's sequence with these to tell the kinds apart. -1 when none is out.
     */
    public int featureCommand = -1;
    public int allKeyCommand = -1;
    public int beforeKeyChangeCommand = -1;
    public int turboKeyCommand = -1;
    public int supportMacroCommand = -1;
    public int supportStepCommand = -1;
    public int canChangeCommand = -1;

    /** Rolling 4-bit part of the sequence byte. */
    private int rolling;

    private CommandFactory() {
    }

    public static CommandFactory getInstance() {
        if (instance == null) {
            synchronized (CommandFactory.class) {
                if (instance == null) {
                    instance = new CommandFactory();
                }
            }
        }
        return instance;
    }

    /** Sum of the values modulo 256. */
    public int checksum(int[] values) {
        int sum = 0;
        if (values != null) {
            for (int value : values) {
                sum += value;
            }
        }
        return sum & 0xFF;
    }

    /** The header checksum (byte 1) of a payload: the same sum as checksum. */
    public int payloadChecksum(int[] payload) {
        return checksum(payload);
    }

    /**
     * The frame with checksum(frame) appended. A 0xB0 list query's sequence is recorded under its
     * kind here, since every frame passes through this method before it is sent.
     */
    public int[] addChecksum(int[] frame) {
        int[] result = new int[frame.length + 1];
        System.arraycopy(frame, 0, result, 0, frame.length);
        result[frame.length] = checksum(frame);
        if (frame.length >= 6 && (frame[0] & 0xFF) == 0xB0) {
            recordListQuery(frame[5] & 0xFF, frame[2] & 0xFF);
        }
        return result;
    }

    /** Each value cut to a byte. */
    public byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A fresh sequence byte for a single frame: next rolling number, packet index 0. */
    public synchronized int nextSequence() {
        rolling = (rolling + 1) & 0x0F;
        return rolling << 4;
    }

    /**
     * A fresh sequence byte carrying a packet index given as a binary string (its low 4 bits are
     * used): next rolling number in the high half, the index in the low half.
     */
    public synchronized int packSequence(String packetIndexBits) {
        int packetIndex = Integer.parseInt(packetIndexBits, 2) & 0x0F;
        rolling = (rolling + 1) & 0x0F;
        return (rolling << 4) | packetIndex;
    }

    public int getSourceId() {
        return SOURCE_ID;
    }

    /** Device info query (0x91). */
    public byte[] buildInfoRequest() {
        return buildFrame(0x91, nextSequence(), new int[]{0x00});
    }

    /** Device info query (0x91), re-sent when a reply came in incomplete. */
    public byte[] buildDeviceInfoCommand() {
        return buildInfoRequest();
    }

    /** Macro query (0xB5) for page 0 of a macro (or any page). */
    public byte[] buildMacroRequest(int page, int macroIndex) {
        return buildMacroCommand(page, macroIndex);
    }

    /** Macro query (0xB5) for one page of a macro; the page asked for is kept in macroState. */
    public byte[] buildMacroCommand(int page, int macroIndex) {
        ConnectionState.getInstance().macroState = page;
        return buildFrame(0xB5, nextSequence(), new int[]{page & 0xFF, macroIndex & 0xFF});
    }

    /** Packet index of a lamplight write (0x37). */
    public byte[] buildLamplightPacket(int[] chunk, int index) {
        ConnectionState state = ConnectionState.getInstance();
        byte[] frame = buildChunkFrame(0x37, chunk, index);
        state.lamplightIndex = index + 1;
        if (index == 0) {
            state.ack55 = 0;
        }
        state.expected55 = index + 1;
        return track(frame, index);
    }

    /** Packet index of a key change write (0x36). */
    public byte[] buildKeyChangePacket(int[] chunk, int index) {
        ConnectionState state = ConnectionState.getInstance();
        byte[] frame = buildChunkFrame(0x36, chunk, index);
        state.keyChangeIndex = index + 1;
        if (index == 0) {
            state.ack54 = 0;
        }
        state.expected54 = index + 1;
        return track(frame, index);
    }

    /** Packet index of a custom data write (0x3B). */
    public byte[] buildCustomDataPacket(int[] chunk, int index) {
        ConnectionState state = ConnectionState.getInstance();
        byte[] frame = buildChunkFrame(0x3B, chunk, index);
        state.customDataIndex = index + 1;
        if (index == 0) {
            state.ack59 = 0;
        }
        state.expected59 = index + 1;
        return track(frame, index);
    }

    /** Packet index of a macro write (0x35); every packet names the macro it belongs to. */
    public byte[] buildMacroPacket(int[] chunk, int index, int macroIndex) {
        ConnectionState state = ConnectionState.getInstance();
        int[] payload = new int[chunk.length + 1];
        payload[0] = macroIndex & 0xFF;
        System.arraycopy(chunk, 0, payload, 1, chunk.length);
        byte[] frame = buildChunkFrame(0x35, payload, index);
        state.macroPacketIndex = index + 1;
        if (index == 0) {
            state.ack53 = 0;
        }
        state.expected53 = index + 1;
        return track(frame, index);
    }

    /** A whole frame: header, payload, trailing checksum. */
    byte[] buildFrame(int command, int sequence, int[] payload) {
        int[] frame = new int[4 + payload.length];
        frame[0] = command & 0xFF;
        frame[1] = payloadChecksum(payload);
        frame[2] = sequence & 0xFF;
        frame[3] = getSourceId();
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = payload[i] & 0xFF;
        }
        return toBytes(addChecksum(frame));
    }

    /**
     * One packet of a multi-packet write. The ack count a write waits for is the number of its
     * packets actually built, which the caller builds in one go before any is sent.
     */
    private byte[] buildChunkFrame(int command, int[] payload, int index) {
        return buildFrame(command, packSequence(AddressChecker.toPaddedBinary(index, 4)), payload);
    }

    /** Keeps the frames of the multi-packet write in progress in ConnectionState.packetList. */
    private byte[] track(byte[] frame, int index) {
        ArrayList<byte[]> packets = ConnectionState.getInstance().packetList;
        synchronized (packets) {
            if (index == 0) {
                packets.clear();
            }
            packets.add(frame);
        }
        return frame;
    }

    private void recordListQuery(int kind, int sequence) {
        // A sequence now names only this query; an older query of another kind that had the same
        // sequence can no longer be answered.
        if (featureCommand == sequence) featureCommand = -1;
        if (allKeyCommand == sequence) allKeyCommand = -1;
        if (beforeKeyChangeCommand == sequence) beforeKeyChangeCommand = -1;
        if (turboKeyCommand == sequence) turboKeyCommand = -1;
        if (supportMacroCommand == sequence) supportMacroCommand = -1;
        if (supportStepCommand == sequence) supportStepCommand = -1;
        if (canChangeCommand == sequence) canChangeCommand = -1;
        switch (kind) {
            case KIND_FEATURE:
                featureCommand = sequence;
                break;
            case KIND_ALL_KEYS:
                allKeyCommand = sequence;
                break;
            case KIND_BEFORE_KEY_CHANGE:
                beforeKeyChangeCommand = sequence;
                break;
            case KIND_TURBO_KEYS:
                turboKeyCommand = sequence;
                break;
            case KIND_MACRO_KEYS:
                supportMacroCommand = sequence;
                break;
            case KIND_STEP_LIST:
                supportStepCommand = sequence;
                break;
            case KIND_CAN_CHANGE:
                canChangeCommand = sequence;
                break;
            default:
                break;
        }
    }
}
