// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.quavetro.platform.listener.BluetoothStateListener;
import com.quavetro.platform.simulation.SimulatedGMacroDevice;
import java.util.Set;

/**
 * The Bluetooth link to the (simulated) gamepad. A connect succeeds when the adapter has a bonded device with
 * that address (under Robolectric: ShadowBluetoothAdapter's bonded devices) and reports 0, 1, 2; otherwise it
 * reports 0 and, after the connect timeout, -2. disconnect() reports -1. Everything runs on the main looper.
 */
public final class BLERxManager {
    private static final BLERxManager INSTANCE = new BLERxManager();

    private int state = BluetoothStateListener.DISCONNECT;
    private String address;
    private BluetoothStateListener listener;
    private Runnable pendingTimeout;

    private BLERxManager() {
    }

    public static BLERxManager getInstance() {
        return INSTANCE;
    }

    /** Called by CommunicateController.connect. */
    public void connect(Context context, String mac, int timeoutMs, BluetoothStateListener listener) {
        post(() -> doConnect(context, mac, timeoutMs, listener));
    }

    /** Drops the link (or an attempt in progress) and reports -1; does nothing when there is no link. */
    public void disconnect() {
        post(() -> {
            if (state != BluetoothStateListener.DISCONNECT) {
                dropLink();
            }
        });
    }

    /** True once the link is complete (status 2) and until it drops. */
    public synchronized boolean isConnected() {
        return state == BluetoothStateListener.COMPLETE_CONNECT;
    }

    private void doConnect(Context context, String mac, int timeoutMs, BluetoothStateListener newListener) {
        if (isConnected() && mac != null && mac.equalsIgnoreCase(address)) {
            this.listener = newListener;
            report(address, BluetoothStateListener.COMPLETE_CONNECT);
            return;
        }
        if (state != BluetoothStateListener.DISCONNECT) {
            dropLink();
        }
        this.listener = newListener;
        setState(BluetoothStateListener.CONNECTING, mac);
        report(mac, BluetoothStateListener.CONNECTING);
        if (isBonded(context, mac)) {
            setState(BluetoothStateListener.CONNECTED, mac);
            report(mac, BluetoothStateListener.CONNECTED);
            setState(BluetoothStateListener.COMPLETE_CONNECT, mac);
            report(mac, BluetoothStateListener.COMPLETE_CONNECT);
        } else {
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    if (pendingTimeout != this) return;
                    pendingTimeout = null;
                    setState(BluetoothStateListener.DISCONNECT, null);
                    report(mac, BluetoothStateListener.CONNECT_TIMEOUT);
                }
            };
            pendingTimeout = timeout;
            handler().postDelayed(timeout, Math.max(0, timeoutMs));
        }
    }

    private void dropLink() {
        pendingTimeout = null; // a timeout still queued sees it is no longer pending and does nothing
        boolean wasUp = isConnected();
        String old = address;
        setState(BluetoothStateListener.DISCONNECT, null);
        if (wasUp) {
            SimulatedGMacroDevice.getInstance().onLinkLost();
        }
        report(old, BluetoothStateListener.DISCONNECT);
    }

    private synchronized void setState(int newState, String mac) {
        state = newState;
        address = mac;
    }

    private void report(String mac, int status) {
        BluetoothStateListener l = listener;
        if (l != null) {
            l.connectStatus(mac, status);
        }
    }

    private static boolean isBonded(Context context, String mac) {
        if (context == null || mac == null) return false;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) return false;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return false;
            for (BluetoothDevice device : bonded) {
                if (mac.equalsIgnoreCase(device.getAddress())) return true;
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }

    private void post(Runnable r) {
        handler().post(r);
    }

    /** A fresh handler each time: under Robolectric the main looper is reset between tests, this singleton is not. */
    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }
}
