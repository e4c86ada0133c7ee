// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: the OTA manager base that JoyMiOTAManager extends.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the firmware to the device through the subclass's {@link #sendDataToDevice} and reads the
 * device's answers that the subclass passes to {@link #onReceiveDeviceData}. No authentication, MTU
 * negotiation or reconnect is done; those options are recorded only.
 *
 * <p>Wire format of this stand-in (all frames start with 0xC1 0x4A; 0xC1 is never the first byte of a
 * MessagePack value, so a device that speaks MessagePack can tell these frames apart; integers are
 * big-endian):
 * <pre>
 *   query target info  app -> device  C1 4A 01
 *   target info reply  device -> app  C1 4A 81 flag(1) versionCode(2) versionName(UTF-8, rest of frame)
 *                                     flag 1 = mandatory upgrade, 0 = normal
 *   firmware chunk     app -> device  C1 4A 02 offset(4) total(4) data
 * </pre>
 * Chunks go one after the other from offset 0; the device knows the image is complete when
 * offset + data length == total. Each chunk fills one ATT write: data length = MTU - 3 - 11
 * (MTU from onMtuChanged, 23 until then).
 *
 * <p>Error codes reported (they match the app's OTAErrorHandler.ErrorCodes): 1001 no connected device,
 * 1002 no firmware, 1004 device did not answer the query in time, 1005 a send failed or the device
 * disconnected during the upgrade.
 *
 * <p>All callbacks are posted on the main looper.
 */
public abstract class BluetoothOTAManager {
    private static final String TAG = "BluetoothOTAManager";

    private static final byte MAGIC_0 = (byte) 0xC1;
    private static final byte MAGIC_1 = (byte) 0x4A;
    private static final byte OP_QUERY_TARGET_INFO = 0x01;
    private static final byte OP_FIRMWARE_CHUNK = 0x02;
    private static final byte OP_TARGET_INFO_REPLY = (byte) 0x81;
    private static final int CHUNK_HEADER_SIZE = 11;
    private static final int ATT_HEADER_SIZE = 3;
    private static final int DEFAULT_MTU = 23;
    private static final long QUERY_TIMEOUT_MS = 5000L;

    private static final int ERR_DEVICE_NOT_CONNECTED = 1001;
    private static final int ERR_FIRMWARE_NOT_FOUND = 1002;
    private static final int ERR_DEVICE_NOT_RESPONDING = 1004;
    private static final int ERR_UPGRADE_INTERRUPTED = 1005;
    private static final int SUB_CONNECTION = 1;
    private static final int SUB_FILE = 2;
    private static final int SUB_COMMUNICATION = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IBluetoothCallback> bluetoothCallbacks = new CopyOnWriteArrayList<>();
    private volatile BluetoothOTAConfigure option = BluetoothOTAConfigure.createDefault();
    private volatile int mtu = DEFAULT_MTU;

    // Touched on the main looper only.
    private final List<IActionCallback<TargetInfoResponse>> pendingQueries = new ArrayList<>();
    private IUpgradeCallback upgradeCallback;
    private byte[] firmware;
    private int sentBytes;
    private final Runnable sendNextChunk = this::sendNextChunk;
    private final Runnable queryTimeout = this::onQueryTimeout;

    public BluetoothOTAManager(Context context) {
    }

    // ---- implemented by the app ----

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract void errorEventCallback(BaseError error);

    // ---- configuration ----

    public void configure(BluetoothOTAConfigure configure) {
        if (configure != null) {
            option = configure;
        }
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public void registerBluetoothCallback(IBluetoothCallback callback) {
        if (callback != null && !bluetoothCallbacks.contains(callback)) {
            bluetoothCallbacks.add(callback);
        }
    }

    public void unregisterBluetoothCallback(IBluetoothCallback callback) {
        bluetoothCallbacks.remove(callback);
    }

    // ---- events the app reports ----

    /** status: 1 connected, 0 disconnected. Reported to the listeners as onBtDeviceConnection and onConnection. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        if (device == null) {
            Log.w(TAG, "onBtDeviceConnection: no device, status=" + status + " not reported");
            return;
        }
        mainHandler.post(() -> {
            for (IBluetoothCallback callback : bluetoothCallbacks) {
                callback.onBtDeviceConnection(device, status);
                callback.onConnection(device, status);
            }
            if (status == 0 && upgradeCallback != null) {
                failUpgrade(new BaseError(ERR_UPGRADE_INTERRUPTED, SUB_CONNECTION,
                        "Device disconnected during the upgrade"));
            }
        });
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && mtu >= DEFAULT_MTU) {
            this.mtu = mtu;
        }
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (data == null || data.length < 6 || data[0] != MAGIC_0 || data[1] != MAGIC_1
                || data[2] != OP_TARGET_INFO_REPLY) {
            return; // not a frame of this library
        }
        int flag = data[3] & 0xFF;
        int versionCode = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        String versionName = new String(data, 6, data.length - 6, StandardCharsets.UTF_8);
        TargetInfoResponse response = new TargetInfoResponse(versionCode, versionName, flag);
        mainHandler.post(() -> {
            if (pendingQueries.isEmpty()) {
                return;
            }
            mainHandler.removeCallbacks(queryTimeout);
            List<IActionCallback<TargetInfoResponse>> answered = new ArrayList<>(pendingQueries);
            pendingQueries.clear();
            for (IActionCallback<TargetInfoResponse> callback : answered) {
                callback.onSuccess(response);
            }
            if (flag == 1) {
                for (IBluetoothCallback callback : bluetoothCallbacks) {
                    callback.onMandatoryUpgrade(device);
                }
            }
        });
    }

    // ---- requests ----

    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        mainHandler.post(() -> {
            BluetoothDevice device = getConnectedDevice();
            if (device == null) {
                reportQueryError(callback, new BaseError(ERR_DEVICE_NOT_CONNECTED, SUB_CONNECTION,
                        "No connected device"));
                return;
            }
            boolean sent = pendingQueries.isEmpty()
                    ? send(device, new byte[] {MAGIC_0, MAGIC_1, OP_QUERY_TARGET_INFO})
                    : true; // a query is already on its way; answer both with its reply
            if (!sent) {
                reportQueryError(callback, new BaseError(ERR_DEVICE_NOT_RESPONDING, SUB_COMMUNICATION,
                        "Sending the target info query failed"));
                return;
            }
            if (callback != null) {
                pendingQueries.add(callback);
            }
            mainHandler.removeCallbacks(queryTimeout);
            mainHandler.postDelayed(queryTimeout, QUERY_TIMEOUT_MS);
        });
    }

    public void startOTA(IUpgradeCallback callback) {
        mainHandler.post(() -> {
            if (upgradeCallback != null) {
                Log.w(TAG, "startOTA: an upgrade is already running; request ignored");
                return;
            }
            if (callback == null) {
                Log.w(TAG, "startOTA: no callback");
                return;
            }
            byte[] data = option.getFirmwareFileData();
            if (getConnectedDevice() == null) {
                reportUpgradeError(callback, new BaseError(ERR_DEVICE_NOT_CONNECTED, SUB_CONNECTION,
                        "No connected device"));
                return;
            }
            if (data == null || data.length == 0) {
                reportUpgradeError(callback, new BaseError(ERR_FIRMWARE_NOT_FOUND, SUB_FILE,
                        "No firmware data set"));
                return;
            }
            upgradeCallback = callback;
            firmware = data;
            sentBytes = 0;
            callback.onStartOTA();
            mainHandler.post(sendNextChunk);
        });
    }

    public void cancelOTA() {
        mainHandler.post(() -> {
            IUpgradeCallback callback = upgradeCallback;
            if (callback == null) {
                return;
            }
            stopUpgrade();
            callback.onCancelOTA();
        });
    }

    /** Stops a running upgrade and any pending query without reporting, and drops the listeners. */
    public void release() {
        mainHandler.post(() -> {
            stopUpgrade();
            mainHandler.removeCallbacks(queryTimeout);
            pendingQueries.clear();
            bluetoothCallbacks.clear();
        });
    }

    // ---- internals (main looper) ----

    private void sendNextChunk() {
        IUpgradeCallback callback = upgradeCallback;
        if (callback == null) {
            return;
        }
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            failUpgrade(new BaseError(ERR_DEVICE_NOT_CONNECTED, SUB_CONNECTION, "Device disconnected"));
            return;
        }
        int total = firmware.length;
        int length = Math.min(Math.max(1, mtu - ATT_HEADER_SIZE - CHUNK_HEADER_SIZE), total - sentBytes);
        byte[] frame = new byte[CHUNK_HEADER_SIZE + length];
        frame[0] = MAGIC_0;
        frame[1] = MAGIC_1;
        frame[2] = OP_FIRMWARE_CHUNK;
        putInt(frame, 3, sentBytes);
        putInt(frame, 7, total);
        System.arraycopy(firmware, sentBytes, frame, CHUNK_HEADER_SIZE, length);
        if (!send(device, frame)) {
            failUpgrade(new BaseError(ERR_UPGRADE_INTERRUPTED, SUB_COMMUNICATION,
                    "Sending the firmware at offset " + sentBytes + " failed"));
            return;
        }
        sentBytes += length;
        callback.onProgress(0, sentBytes * 100f / total);
        if (sentBytes >= total) {
            stopUpgrade();
            callback.onStopOTA();
        } else {
            mainHandler.post(sendNextChunk);
        }
    }

    private boolean send(BluetoothDevice device, byte[] frame) {
        try {
            return sendDataToDevice(device, frame);
        } catch (RuntimeException e) {
            Log.e(TAG, "sendDataToDevice threw", e);
            return false;
        }
    }

    private void stopUpgrade() {
        mainHandler.removeCallbacks(sendNextChunk);
        upgradeCallback = null;
        firmware = null;
        sentBytes = 0;
    }

    private void failUpgrade(BaseError error) {
        IUpgradeCallback callback = upgradeCallback;
        stopUpgrade();
        reportUpgradeError(callback, error);
    }

    private void reportUpgradeError(IUpgradeCallback callback, BaseError error) {
        Log.e(TAG, "OTA error: " + error);
        errorEventCallback(error);
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void reportQueryError(IActionCallback<TargetInfoResponse> callback, BaseError error) {
        Log.e(TAG, "Query error: " + error);
        errorEventCallback(error);
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void onQueryTimeout() {
        List<IActionCallback<TargetInfoResponse>> waiting = new ArrayList<>(pendingQueries);
        pendingQueries.clear();
        BaseError error = new BaseError(ERR_DEVICE_NOT_RESPONDING, SUB_COMMUNICATION,
                "No target info reply within " + QUERY_TIMEOUT_MS + " ms");
        if (waiting.isEmpty()) {
            return;
        }
        Log.e(TAG, "Query error: " + error);
        errorEventCallback(error);
        for (IActionCallback<TargetInfoResponse> callback : waiting) {
            callback.onError(error);
        }
    }

    private static void putInt(byte[] target, int at, int value) {
        target[at] = (byte) (value >>> 24);
        target[at + 1] = (byte) (value >>> 16);
        target[at + 2] = (byte) (value >>> 8);
        target[at + 3] = (byte) value;
    }
}
