package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * 读取自定义数据的回调
 */
public interface OnReadCustomDataListener {
    /**
     * 查询设备自定义数据
     * @param customData 自定义数据
     */
    void receiveDeviceCustomData(ArrayList<Integer> customData);
}
