// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/** Link state: 0 connecting, 1 connected, 2 connection complete (ready), -1 disconnected, -2 connect timeout. */
public interface BluetoothStateListener {
    int CONNECTING = 0;
    int CONNECTED = 1;
    int COMPLETE_CONNECT = 2;
    int DISCONNECT = -1;
    int CONNECT_TIMEOUT = -2;

    void connectStatus(String address, int status);
}
