// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/** Called once a chunk has been written to the device. */
public interface MessageCallBack {
    void complete();
}
