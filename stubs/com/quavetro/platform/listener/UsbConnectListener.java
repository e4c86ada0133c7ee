// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/** USB link state, see the USBManager.CONNECT_* constants. */
public interface UsbConnectListener {
    void connectState(int state);
}
