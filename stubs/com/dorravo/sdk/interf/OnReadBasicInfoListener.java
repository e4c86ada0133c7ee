// Stand-in for the ZX vendor SDK (com.dorravo.sdk), written from the project's callers; not the maker's code.
package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * Basic device information replies, delivered by DeviceDataParser.
 */
public interface OnReadBasicInfoListener {
    /**
     * Device info reply (command 0x91).
     * @param vid     first two payload bytes as four hex digits
     * @param pid     next two payload bytes as four hex digits
     * @param version firmware version "major.minor"
     * @param model   rocker mode taken from the mode byte
     */
    void receiveDeviceInfo(String vid, String pid, String version, int model);

    /** Device name reply (command 0x90), decoded as UTF-8. */
    void receiveDeviceName(String name);

    /** Factory reset (command 0x16) was acknowledged. */
    void receiveCKDeviceResetFactorySuccess();

    /** Sensor calibration key reported once in a status reply (command 0x1D). */
    void receiveCKDeviceSensorCalibrationKey(int key);

    /** Every key code of the device (list query 2). */
    void receiveDeviceAllKeyList(ArrayList<Integer> allKeyList);

    /** Battery level 1..8 from a status reply (command 0x1D). */
    void receiveDeviceBattery(int battery);
}
