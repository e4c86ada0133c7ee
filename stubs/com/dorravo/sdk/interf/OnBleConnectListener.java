// Stand-in for the ZX vendor SDK (com.dorravo.sdk), written from the project's callers; not the maker's code.
package com.dorravo.sdk.interf;

import android.bluetooth.BluetoothDevice;

/**
 * Connection events of the direct-connect gamepad. BleConnectionManager calls these;
 * BleManager implements them.
 */
public interface OnBleConnectListener {
    /** The GATT link to the device went down (or a connection attempt ended in a disconnect). */
    void connectionFailed(BluetoothDevice device);

    /** Services were discovered: the device is ready for requests. */
    void connectionSucceeded(BluetoothDevice device);

    /** No connection came up within BleUtils.getConnectTimeOut_time(). */
    void connectionTimeOut(BluetoothDevice device);
}
