// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/** Firmware upgrade progress (bytes sent of total), failure code, or success. */
public interface UpgradeCallBack {
    void upgradeProgress(int progress, int total);

    void upgradeFail(int errorCode);

    void upgradeSuccess();
}
