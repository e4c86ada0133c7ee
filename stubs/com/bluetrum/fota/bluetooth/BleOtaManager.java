// Stand-in for the Bluetrum FOTA library (com.bluetrum.fota), written from the project's callers: OTA over its own GATT connection to the device.
package com.bluetrum.fota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.UUID;

/**
 * init() connects to the device with device.connectGatt, discovers its services, asks for a larger MTU
 * and then reports onOtaReady. startOTA() writes the firmware given to setOtaData to the first writable
 * characteristic outside the Bluetooth SIG services (0x1800-0x18FF), one chunk per write, the next one
 * after onCharacteristicWrite of the previous.
 *
 * <p>Chunk frame of this stand-in (integers big-endian; 0xC1 0x42 marks it):
 * <pre>  C1 42 02 offset(4) total(4) data   data length = MTU - 3 - 11</pre>
 * The device knows the image is complete when offset + data length == total.
 * The firmware version given to setOtaFirmwareVersion is recorded only.
 *
 * <p>Events go to the listener on the main looper.
 */
public class BleOtaManager implements OtaManager {
    private static final String TAG = "BleOtaManager";
    private static final byte MAGIC_0 = (byte) 0xC1;
    private static final byte MAGIC_1 = (byte) 0x42;
    private static final byte OP_FIRMWARE_CHUNK = 0x02;
    private static final int CHUNK_HEADER_SIZE = 11;
    private static final int ATT_HEADER_SIZE = 3;
    private static final int DEFAULT_MTU = 23;
    private static final int REQUESTED_MTU = 247;
    private static final long WRITE_TIMEOUT_MS = 5000L;
    private static final String SIG_BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private static final int ERR_CONNECT = 1;
    private static final int ERR_NO_CHARACTERISTIC = 2;
    private static final int ERR_NOT_READY = 3;
    private static final int ERR_WRITE = 4;
    private static final int ERR_DISCONNECTED = 5;
    private static final int ERR_TIMEOUT = 6;

    private final Context context;
    private final BluetoothDevice device;
    private final EventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable writeTimeout = () -> fail(ERR_TIMEOUT, "No write confirmation within " + WRITE_TIMEOUT_MS + " ms");

    private volatile byte[] otaData;
    private volatile int firmwareVersion;
    private volatile boolean ready;
    private volatile boolean updating;

    // Touched on the main looper only.
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic target;
    private int writeType;
    private int mtu = DEFAULT_MTU;
    private boolean waitingForMtu;
    private int offset;
    private int pendingLength;
    private int lastPercent;

    public BleOtaManager(Context context, BluetoothDevice device, EventListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void init() {
        mainHandler.post(() -> {
            if (gatt != null) {
                return;
            }
            try {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException e) {
                gatt = null;
            }
            if (gatt == null) {
                fail(ERR_CONNECT, "connectGatt to " + device.getAddress() + " failed");
            }
        });
    }

    @Override
    public void setOtaData(byte[] data) {
        otaData = data;
    }

    @Override
    public void setOtaFirmwareVersion(int version) {
        firmwareVersion = version;
        Log.d(TAG, "OTA firmware version " + version + " recorded");
    }

    @Override
    public boolean isReadyToUpdate() {
        byte[] data = otaData;
        return ready && !updating && data != null && data.length > 0;
    }

    @Override
    public void startOTA() {
        mainHandler.post(() -> {
            if (!isReadyToUpdate()) {
                fail(ERR_NOT_READY, "Not ready: " + (ready ? "no firmware data or already updating" : "device not ready"));
                return;
            }
            updating = true;
            offset = 0;
            lastPercent = -1;
            listener.onOtaStart();
            writeNextChunk();
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> onServices(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mainHandler.post(() -> onMtu(g, newMtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            mainHandler.post(() -> onWrite(g, c, status));
        }
    };

    // ---- GATT events (main looper) ----

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!guard(() -> g.discoverServices())) {
                fail(ERR_CONNECT, "discoverServices failed");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            fail(ERR_DISCONNECTED, "Device disconnected (status " + status + ")");
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        if (g != gatt || ready) {
            return;
        }
        target = status == BluetoothGatt.GATT_SUCCESS ? findWritableCharacteristic(g) : null;
        if (target == null) {
            fail(ERR_NO_CHARACTERISTIC, "No writable characteristic found (status " + status + ")");
            return;
        }
        writeType = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        waitingForMtu = true;
        if (!guard(() -> g.requestMtu(REQUESTED_MTU))) {
            waitingForMtu = false;
            becomeReady();
        }
    }

    private void onMtu(BluetoothGatt g, int newMtu, int status) {
        if (g != gatt || !waitingForMtu) {
            return;
        }
        waitingForMtu = false;
        if (status == BluetoothGatt.GATT_SUCCESS && newMtu >= DEFAULT_MTU) {
            mtu = newMtu;
        }
        becomeReady();
    }

    private void onWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        if (g != gatt || !updating || pendingLength == 0 || !c.getUuid().equals(target.getUuid())) {
            return;
        }
        mainHandler.removeCallbacks(writeTimeout);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(ERR_WRITE, "Write at offset " + offset + " failed (status " + status + ")");
            return;
        }
        offset += pendingLength;
        pendingLength = 0;
        int total = otaData.length;
        int percent = (int) (offset * 100L / total);
        if (percent != lastPercent) {
            lastPercent = percent;
            listener.onOtaProgress(percent);
        }
        if (offset >= total) {
            updating = false;
            ready = false;
            closeGatt();
            listener.onOtaOneFinish();
            listener.onOtaAllFinish();
        } else {
            writeNextChunk();
        }
    }

    // ---- internals (main looper) ----

    private void becomeReady() {
        ready = true;
        Log.d(TAG, "Ready: characteristic " + target.getUuid() + ", MTU " + mtu);
        listener.onOtaReady();
    }

    @SuppressWarnings("deprecation")
    private void writeNextChunk() {
        byte[] data = otaData;
        int total = data.length;
        int length = Math.min(Math.max(1, mtu - ATT_HEADER_SIZE - CHUNK_HEADER_SIZE), total - offset);
        byte[] frame = new byte[CHUNK_HEADER_SIZE + length];
        frame[0] = MAGIC_0;
        frame[1] = MAGIC_1;
        frame[2] = OP_FIRMWARE_CHUNK;
        putInt(frame, 3, offset);
        putInt(frame, 7, total);
        System.arraycopy(data, offset, frame, CHUNK_HEADER_SIZE, length);
        pendingLength = length;
        BluetoothGatt g = gatt;
        boolean started = guard(() -> {
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeCharacteristic(target, frame, writeType) == BluetoothStatusCodes.SUCCESS;
            }
            target.setWriteType(writeType);
            target.setValue(frame);
            return g.writeCharacteristic(target);
        });
        if (!started) {
            fail(ERR_WRITE, "Write at offset " + offset + " could not start");
            return;
        }
        // The confirmation may already have been posted; the timeout is removed when it runs.
        mainHandler.postDelayed(writeTimeout, WRITE_TIMEOUT_MS);
    }

    private BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt g) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : g.getServices()) {
            if (isSigService(service.getUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & writable) != 0) {
                    return c;
                }
            }
        }
        return null;
    }

    private static boolean isSigService(UUID uuid) {
        String s = uuid.toString().toLowerCase();
        if (!s.startsWith("0000") || !s.endsWith(SIG_BASE_UUID_SUFFIX)) {
            return false;
        }
        int shortUuid = Integer.parseInt(s.substring(4, 8), 16);
        return shortUuid >= 0x1800 && shortUuid <= 0x18FF;
    }

    private void fail(int code, String message) {
        mainHandler.removeCallbacks(writeTimeout);
        updating = false;
        ready = false;
        pendingLength = 0;
        closeGatt();
        OtaError error = new OtaError(code, message);
        Log.e(TAG, error.toString());
        listener.onOtaError(error);
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            guard(() -> {
                g.disconnect();
                g.close();
                return true;
            });
        }
    }

    private interface GattCall {
        boolean run();
    }

    /** Runs a GATT call; a missing Bluetooth permission counts as a failed call. */
    private static boolean guard(GattCall call) {
        try {
            return call.run();
        } catch (SecurityException e) {
            Log.e(TAG, "Bluetooth permission missing", e);
            return false;
        }
    }

    private static void putInt(byte[] target, int at, int value) {
        target[at] = (byte) (value >>> 24);
        target[at + 1] = (byte) (value >>> 16);
        target[at + 2] = (byte) (value >>> 8);
        target[at + 3] = (byte) value;
    }
}
