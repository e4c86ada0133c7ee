// Stand-in for the ZX vendor SDK (ble.gatt internals), written from the project's callers; not the maker's code.
package ble.gatt;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-connection protocol state shared by BleUtils, BleConnectionManager, CommandFactory and
 * DeviceDataParser: the operation-mode link to the device, the paged reads and their counters, and
 * the ack counts of multi-packet writes. Frame layouts are described on CommandFactory.
 *
 * <p>Paged reads: a request asks for one page of an answer; when DeviceDataParser finds the answer
 * still incomplete it bumps the read's counter and calls the matching retry method with it, which
 * asks for that page next. The counter returns to 0 once the answer is complete.
 */
public class ConnectionState {
    public static volatile ConnectionState instance;

    /** How often the operation-mode frame is repeated while operation mode is on. */
    private static final long OPERATION_INTERVAL_MS = 3000;
    /** Page numbers travel in one byte. */
    private static final int MAX_PAGE = 0xFF;

    private static final int CMD_STATUS = 0x1D;
    private static final int CMD_NAME = 0x90;
    private static final int CMD_GUID = 0x93;
    private static final int CMD_LIST = 0xB0;
    private static final int CMD_AFTER_KEY_CHANGE = 0xB6;
    private static final int CMD_LAMPLIGHT = 0xB7;
    private static final int CMD_CUSTOM_DATA = 0xBB;

    public final Handler handler = new Handler(Looper.getMainLooper());

    // ---- operation mode ----
    /** Whether the app holds the device in operation mode (key reports, live settings). */
    public boolean operationMode;
    /** Priority the app gives its current screen (2..6), sent with the operation frame. */
    public int priorityLevel = 6;
    /** Device mode sent with the operation frame: 1 OTA, 6 normal. */
    private int mode = 6;
    /** 0 cached (keys as pressed), 1 effective (keys after remapping). */
    private int effect = 1;
    /** True once a connection's services are discovered; false after a disconnect. */
    public boolean connected;

    private boolean sentOperation;
    private int sentMode = -1;

    /**
     * One tick of the operation link: while operation mode is on, the operation frame is sent and
     * the tick is scheduled again; once it is off, a last frame tells the device (with the current
     * mode) if it was not told yet.
     */
    public final Runnable operationRunnable = new Runnable() {
        @Override
        public void run() {
            if (operationMode) {
                sendOperationModeCommand();
            } else if (sentOperation || sentMode != mode) {
                queueOperationFrame();
            }
        }
    };

    // ---- paged reads: page being asked for ----
    public int nameState;
    public int guidState;
    public int lamplightState;
    public int customDataState;
    public int afterKeyState;
    public int allKeyState;
    public int beforeKeyState;
    public int turboListState;
    public int supportMacroState;
    public int stepState;
    public int canChangeState;
    public int macroState;
    /** Macro slot being read. */
    public int macroIndex;
    /** Set to 0 when a sensor calibration starts. */
    public int calibrationState;

    // ---- paged reads: pages received so far (DeviceDataParser counts them) ----
    public int nameRetry;
    public int guidRetry;
    public int lamplightRetry;
    public int customDataRetry;
    public int afterKeyRetry;
    public int allKeyRetry;
    public int beforeKeyRetry;
    public int turboRetry;
    public int macroListRetry;
    public int stepRetry;
    public int canChangeRetry;
    public int macroRetry;

    // ---- features ----
    /** Step extension bit of the feature reply (DeviceDataParser.handleFeature sets it). */
    public boolean isStepExtension;
    /** The device reads step counts per macro and takes 9-bit macro step counts; follows isStepExtension. */
    public boolean supportStepFlag;
    /** Macro replies announce their length as a 9-bit step count; follows isStepExtension. */
    public boolean hasExtendedMacro;
    /** Set once the step list has been asked for. */
    public boolean stepListFlag;
    /** Sensor calibration key the device reported (0 until one is). */
    public int sensorKey;

    // ---- multi-packet writes ----
    /** Frames of the multi-packet write in progress, in order (CommandFactory adds them). */
    public final ArrayList<byte[]> packetList = new ArrayList<>();
    public int keyChangePackets;
    public int keyChangeIndex;
    public int customDataPackets;
    public int customDataIndex;
    public int macroPackets;
    public int macroPacketIndex;
    public int lamplightPackets;
    public int lamplightIndex;
    /** Acks received / packets sent of the current macro (0x35), key change (0x36), lamplight (0x37) and custom data (0x3B) write. */
    public int ack53;
    public int expected53;
    public int ack54;
    public int expected54;
    public int ack55;
    public int expected55;
    public int ack59;
    public int expected59;

    // ---- counters BleConnectionManager clears on each new connection ----
    public int canChangeKeyIndex;
    public int beforeKeyChangeIndex;
    public int afterKeyChangeIndex;
    public int buttonInfoIndex;
    public int buttonInfoCount;
    public int turboKeyIndex;
    public int macroKeyIndex;
    public int macroStepIndex;
    public int sensitivityIndex;
    public int sensitivityCount;
    public int sensitivityValue;
    public int keyListIndex;
    public int keyListCount;
    public int keyMapIndex;
    public int keyMapCount;
    public int keyMapValue;
    public boolean stepSupported;
    public boolean stepEnabled;
    public int stepIndex;
    public int extraIndex;

    private ConnectionState() {
        DeviceDataParser parser = DeviceDataParser.getInstance();
        if (parser.pendingResponses == null) {
            parser.pendingResponses = new HashMap<>();
        }
    }

    /**
     * The shared state. The step flags that callers read as fields are brought in line with the
     * feature reply here.
     */
    public static ConnectionState getInstance() {
        ConnectionState state = instance;
        if (state == null) {
            synchronized (ConnectionState.class) {
                if (instance == null) {
                    instance = new ConnectionState();
                }
                state = instance;
            }
        }
        state.supportStepFlag = state.isStepExtension;
        state.hasExtendedMacro = state.isStepExtension;
        return state;
    }

    // ---- operation mode ----

    /** Sets the device mode; it goes out with the next operation tick, which is run soon. */
    public void setMode(int mode) {
        this.mode = mode;
        handler.removeCallbacks(operationRunnable);
        handler.post(operationRunnable);
    }

    /** Switches between cached (0) and effective (1) keys and tells the device at once. */
    public void setEffect(int effect) {
        this.effect = effect;
        sendOperationModeCommand();
    }

    /**
     * Sends the operation frame now and, while operation mode is on, schedules the next one.
     * Nothing is sent while no device is connected.
     */
    public void sendOperationModeCommand() {
        queueOperationFrame();
        handler.removeCallbacks(operationRunnable);
        if (operationMode) {
            handler.postDelayed(operationRunnable, OPERATION_INTERVAL_MS);
        }
    }

    /** Drops the frames waiting to be written, including a multi-packet write not yet sent. */
    public void flush() {
        BleConnectionManager manager = BleConnectionManager.getInstance();
        if (manager.writeQueue != null) {
            manager.writeQueue.clear();
        }
        synchronized (packetList) {
            packetList.clear();
        }
    }

    /** Starts a new connection's state: every read, write and feature counter back to its start. */
    public void resetState() {
        connected = BleConnectionManager.getInstance().isConnected();
        sentOperation = false;
        sentMode = -1;
        nameState = guidState = lamplightState = customDataState = afterKeyState = 0;
        allKeyState = beforeKeyState = turboListState = supportMacroState = stepState = 0;
        canChangeState = macroState = macroIndex = calibrationState = 0;
        nameRetry = guidRetry = lamplightRetry = customDataRetry = afterKeyRetry = 0;
        allKeyRetry = beforeKeyRetry = turboRetry = macroListRetry = stepRetry = 0;
        canChangeRetry = macroRetry = 0;
        isStepExtension = supportStepFlag = hasExtendedMacro = stepListFlag = false;
        sensorKey = 0;
        keyChangePackets = keyChangeIndex = customDataPackets = customDataIndex = 0;
        macroPackets = macroPacketIndex = lamplightPackets = lamplightIndex = 0;
        ack53 = expected53 = ack54 = expected54 = ack55 = expected55 = ack59 = expected59 = 0;
        synchronized (packetList) {
            packetList.clear();
        }
        DeviceDataParser.getInstance().pendingResponses = new HashMap<>();
    }

    // ---- paged reads ----

    public void requestName(int page) {
        nameState = page;
        requestPage(CMD_NAME, page);
    }

    public void retryDeviceName(int page) {
        if (giveUp(CMD_NAME, page)) {
            nameRetry = 0;
            return;
        }
        requestName(page);
    }

    public void requestGuid(int page) {
        guidState = page;
        requestPage(CMD_GUID, page);
    }

    public void retryGuid(int page) {
        if (giveUp(CMD_GUID, page)) {
            guidRetry = 0;
            return;
        }
        requestGuid(page);
    }

    public void requestLamplight(int page) {
        lamplightState = page;
        requestPage(CMD_LAMPLIGHT, page);
    }

    public void retryLamplight(int page) {
        if (giveUp(CMD_LAMPLIGHT, page)) {
            lamplightRetry = 0;
            return;
        }
        requestLamplight(page);
    }

    public void requestCustomData(int page) {
        customDataState = page;
        requestPage(CMD_CUSTOM_DATA, page);
    }

    public void retryCustomData(int page) {
        if (giveUp(CMD_CUSTOM_DATA, page)) {
            customDataRetry = 0;
            return;
        }
        requestCustomData(page);
    }

    public void requestAfterKeyChange(int page) {
        afterKeyState = page;
        requestPage(CMD_AFTER_KEY_CHANGE, page);
    }

    public void retryAfterKeyChangeList(int page) {
        if (giveUp(CMD_AFTER_KEY_CHANGE, page)) {
            afterKeyRetry = 0;
            return;
        }
        requestAfterKeyChange(page);
    }

    public void requestAllKeys(int page, int kind) {
        allKeyState = page;
        requestListPage(page, kind);
    }

    public void retryAllKeyList(int page, int kind) {
        if (giveUp(CMD_LIST, page)) {
            allKeyRetry = 0;
            return;
        }
        requestAllKeys(page, kind);
    }

    public void requestBeforeKeyChange(int page, int kind) {
        beforeKeyState = page;
        requestListPage(page, kind);
    }

    public void requestTurboList(int page, int kind) {
        turboListState = page;
        requestListPage(page, kind);
    }

    public void retryTurboList(int page, int kind) {
        if (giveUp(CMD_LIST, page)) {
            turboRetry = 0;
            return;
        }
        requestTurboList(page, kind);
    }

    public void requestMacroList(int page, int kind) {
        supportMacroState = page;
        requestListPage(page, kind);
    }

    public void retryMacroList(int page, int kind) {
        if (giveUp(CMD_LIST, page)) {
            macroListRetry = 0;
            return;
        }
        requestMacroList(page, kind);
    }

    public void requestStepList(int page, int kind) {
        stepState = page;
        requestListPage(page, kind);
    }

    public void retryStepList(int page, int kind) {
        if (giveUp(CMD_LIST, page)) {
            stepRetry = 0;
            return;
        }
        requestStepList(page, kind);
    }

    /**
     * Next page of the key list of the given kind: 3 keys before change (its page counter is
     * beforeKeyRetry), 7 changeable keys (canChangeRetry).
     */
    public void retryKeyList(int page, int kind) {
        if (giveUp(CMD_LIST, page)) {
            if (kind == 7) {
                canChangeRetry = 0;
            } else {
                beforeKeyRetry = 0;
            }
            return;
        }
        if (kind == 7) {
            canChangeState = page;
            requestListPage(page, kind);
        } else {
            requestBeforeKeyChange(page, kind);
        }
    }

    // ---- helpers ----

    /** Sends the operation frame (when connected) and remembers what the device was told. */
    private void queueOperationFrame() {
        BleConnectionManager manager = BleConnectionManager.getInstance();
        if (!manager.isConnected()) {
            return;
        }
        int[] payload = {0x06, 0xDF, 0xAA, operationMode ? 1 : 0, mode & 0xFF, priorityLevel & 0xFF, effect & 0xFF};
        CommandFactory factory = CommandFactory.getInstance();
        manager.queueWrite(factory.buildFrame(CMD_STATUS, factory.nextSequence(), payload));
        sentOperation = operationMode;
        sentMode = mode;
    }

    /**
     * One page of a single-command read. Page 0 starts the read afresh: a half-received answer and
     * a request still waiting in the queue are dropped.
     */
    private void requestPage(int command, int page) {
        BleConnectionManager manager = BleConnectionManager.getInstance();
        if (page == 0) {
            manager.removeQueuedCommand(command);
            dropPending(command);
        }
        CommandFactory factory = CommandFactory.getInstance();
        manager.queueWrite(factory.buildFrame(command, factory.nextSequence(), new int[]{page & 0xFF}));
    }

    /**
     * One page of a 0xB0 list query. All lists share the reply buffer of 0xB0, so page 0 drops a
     * half-received list answer, and a later page goes ahead of the queued requests: the list being
     * answered is complete before another list query (queued meanwhile) is sent.
     */
    private void requestListPage(int page, int kind) {
        if (page == 0) {
            dropPending(CMD_LIST);
        }
        CommandFactory factory = CommandFactory.getInstance();
        BleConnectionManager manager = BleConnectionManager.getInstance();
        byte[] frame = factory.buildFrame(CMD_LIST, factory.nextSequence(), new int[]{page & 0xFF, kind & 0xFF});
        if (page > 0 && manager.writeQueue != null) {
            manager.writeQueue.add(0, frame);
        } else {
            manager.queueWrite(frame);
        }
    }

    /** Past the last page a byte can name, the read is abandoned and its buffer dropped. */
    private boolean giveUp(int command, int page) {
        if (page <= MAX_PAGE) {
            return false;
        }
        dropPending(command);
        return true;
    }

    private void dropPending(int command) {
        DeviceDataParser parser = DeviceDataParser.getInstance();
        if (parser.pendingResponses != null) {
            parser.pendingResponses.remove(command);
        }
    }
}
