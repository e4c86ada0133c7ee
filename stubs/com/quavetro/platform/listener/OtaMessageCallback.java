// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/** Upgrade packets acknowledged so far over USB. */
public interface OtaMessageCallback {
    void upgradeRate(int count);
}
