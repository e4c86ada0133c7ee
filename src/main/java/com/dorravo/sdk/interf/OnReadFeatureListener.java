package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * 功能特性查询（每个设备拥有的能力各不相同）
 */
public interface OnReadFeatureListener {
    /**
     * 功能特性查询
     * @param features 设备特性
     */
    void receiveCKDeviceFeature(String features);

    /**
     * 查询设备支持的按键阶梯数目
     * @param stepList 按键阶梯数目列表
     */
    void receiveDeviceSupportStepList(ArrayList<Integer> stepList);

}
