package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * 手柄key value数据修改
 */
public interface OnReadDataListener {
    /**
     * 查询设备支持宏列表的回调
     * @param macroList 支持宏功能的列表值
     */
   void receiveDeviceSupportMacroList(ArrayList<Integer> macroList);

    /**
     * 查询设备支持连发列表的回调
     * @param turboList 支持连发功能的列表值
     */
    void receiveDeviceSupportTurboList(ArrayList<Integer> turboList,ArrayList<Integer> canChangedList);

    /**
     * 查询设备可改键的按键
     * @param list 可改键的按键列表
     */
    void receiveDeviceCanChangedList(ArrayList<Integer> list);

    /**
     * 查询设备改键前后的按键列表 改键后
     * @param list 改键前后的按键列表
     */
    void receiveDeviceAfterKeyChangeList(ArrayList<Integer> list);

    /**
     * Delivers the key list from before the change; receiveDeviceAfterKeyChangeList delivers the
     * list after it. Every method here is abstract, so an implementation has to provide this one
     * even when it only needs the other list.
     */
    void receiveDeviceBeforeKeyChangeList(ArrayList<Integer> list);

    /**
     * 查询设备连发数据
     * @param turboData 连发数据
     */
    void receiveDeviceTurboData(ArrayList<Integer> turboData,ArrayList<Integer> turboValue,int keyId);

    /**
     * 查询设备灯光数据
     * @param lightData 灯光数据
     */
    void receiveDeviceLamplightData(String lightData);

    /**
     * 查询设备宏数据
     * @param macroData 宏数据
     */
    void receiveDeviceMacroData(String macroData);

    /**
     * 查询设备电机数据
     * @param motorData 电机数据
     */
    void receiveDeviceMotorData(String motorData);

    /**
     * 查询设备扳机数据
     * @param triggerData 扳机数据
     */
    void receiveDeviceTriggerData(String triggerData);


    /**
     * 查询设备摇杆数据
     * @param rockerData 摇杆数据
     */
    void receiveDeviceRockerData(String rockerData);
}
