/*
 * Provides a lazily created singleton that forwards listener registrations to two other
 * singletons. The connection listener goes to a field on BleConnectionManager, and every other
 * listener goes to its own field on DeviceDataParser. ListenerManager keeps no listener state
 * itself. Each setter overwrites one field, so only the last listener of each kind stays
 * registered, and passing null stores null in that field.
 */
package com.dorravo.sdk.util.common;

import ble.gatt.BleConnectionManager;
import ble.gatt.DeviceDataParser;

import com.dorravo.sdk.interf.OnBleConnectListener;
import com.dorravo.sdk.interf.OnButtonStatusListener;
import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.interf.OnReadCustomDataListener;
import com.dorravo.sdk.interf.OnReadDataListener;
import com.dorravo.sdk.interf.OnReadFeatureListener;
import com.dorravo.sdk.interf.OnReadOtaGuidListener;
import com.dorravo.sdk.interf.OnWriteDataListener;

/**
 * 回调监听管理
 */
public class ListenerManager {
    /**
     * Marked volatile for the double-checked locking in getInstance, so a thread that sees a
     * non-null instance also sees a fully built object.
     */
    private static volatile ListenerManager instance;

    /**
     * 设置蓝牙连接监听器
     * @param connectListener {@link OnBleConnectListener}
     */
    public void setOnBleConnectListener(OnBleConnectListener connectListener){
        // A plain assignment with no locking: it replaces any earlier connection listener, and
        // listeners are not chained.
        BleConnectionManager.getInstance().connectListener = connectListener;
    }

    /**
     * 设置游戏手柄按键状态监听器
     * @param buttonStatusListener {@link OnButtonStatusListener} 按键状态监听器
     */
    public void setOnButtonStatusListener(OnButtonStatusListener buttonStatusListener){
        DeviceDataParser.getInstance().buttonStatusListener = buttonStatusListener;
    }


    /**
     * 设置游戏手柄支持功能查询监听器
     * @param featureListener {@link OnReadFeatureListener}
     */
    public void setOnChangeKeyReadFeatureListener(OnReadFeatureListener featureListener) {
        // The feature, data, write, OTA GUID, basic-info and custom-data listeners each go to a
        // separate DeviceDataParser field, so setting one leaves the others in place.
        DeviceDataParser.getInstance().featureListener = featureListener;
    }

    /**
     * 设置游戏手柄改键数据查询监听器
     * @param dataListener {@link OnReadDataListener}
     */
    public void setOnChangeKeyReadDataListener(OnReadDataListener dataListener) {
        DeviceDataParser.getInstance().dataListener = dataListener;
    }

    /**
     * 设置游戏手柄改键数据更新监听器
     * @param writeListener {@link OnWriteDataListener}
     */
    public void setOnChangeKeyWriteDataListener(OnWriteDataListener writeListener) {
        DeviceDataParser.getInstance().writeListener = writeListener;
    }

    /**
     * 设置 OTA GUID 读取监听器
     * @param otaGuidListener {@link OnReadOtaGuidListener}
     */
    public void setOnChangeKeyReadOtaGuidListener(OnReadOtaGuidListener otaGuidListener) {
        DeviceDataParser.getInstance().otaGuidListener = otaGuidListener;
    }



    /**
     * 设置设备基础信息读取监听器
     * @param basicInfoListener {@link OnReadBasicInfoListener} 设备基础信息监听器
     */
    public void setOnReadBasicInfoListener(OnReadBasicInfoListener basicInfoListener) {
        DeviceDataParser.getInstance().basicInfoListener = basicInfoListener;
    }


    /**
     * 设置自定义数据读取监听器
     * @param customDataListener On Read custom data listener
     */
    public void setOnReadCustomDataListener(OnReadCustomDataListener customDataListener){
        DeviceDataParser.getInstance().customDataListener = customDataListener;
    }

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private ListenerManager() {
    }


    public static ListenerManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, made inside
        // the lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ListenerManager.class) {
                if (instance ==null){
                    instance = new ListenerManager();
                }
            }
        }
        return instance;
    }
}
