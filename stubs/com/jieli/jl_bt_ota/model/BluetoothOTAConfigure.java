// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: the OTA options (Kotlin sees priority, isUseAuthDevice, isNeedChangeMtu, isUseReconnect, firmwareFileData).
package com.jieli.jl_bt_ota.model;

public class BluetoothOTAConfigure {
    private int priority;
    private boolean useAuthDevice;
    private boolean needChangeMtu;
    private boolean useReconnect;
    private volatile byte[] firmwareFileData;

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Recorded only: the stand-in performs no device authentication. */
    public boolean isUseAuthDevice() {
        return useAuthDevice;
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
    }

    /** Recorded only: the stand-in never negotiates the MTU; it uses the value given to onMtuChanged. */
    public boolean isNeedChangeMtu() {
        return needChangeMtu;
    }

    public void setNeedChangeMtu(boolean needChangeMtu) {
        this.needChangeMtu = needChangeMtu;
    }

    /** Recorded only: the stand-in never asks for a reconnect. */
    public boolean isUseReconnect() {
        return useReconnect;
    }

    public void setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
    }

    public byte[] getFirmwareFileData() {
        return firmwareFileData;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        this.firmwareFileData = firmwareFileData;
    }
}
