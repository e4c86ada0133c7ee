// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: the device's answer to queryMandatoryUpdate.
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {
    private final int versionCode;
    private final String versionName;
    private final int mandatoryUpgradeFlag;

    public TargetInfoResponse(int versionCode, String versionName, int mandatoryUpgradeFlag) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.mandatoryUpgradeFlag = mandatoryUpgradeFlag;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /** 1 when the device is in mandatory-upgrade mode, 0 otherwise. */
    public int getMandatoryUpgradeFlag() {
        return mandatoryUpgradeFlag;
    }

    @Override
    public String toString() {
        return "TargetInfoResponse{versionCode=" + versionCode + ", versionName=" + versionName
                + ", mandatoryUpgradeFlag=" + mandatoryUpgradeFlag + "}";
    }
}
