// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: Bluetooth and connection events of the OTA manager.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_bt_ota.model.BleScanMessage;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

public interface IBluetoothCallback {
    void onAdapterStatus(boolean enabled, boolean hasBle);

    void onDiscoveryStatus(boolean isBle, boolean started);

    void onDiscovery(BluetoothDevice device, BleScanMessage message);

    void onBleDataBlockChanged(BluetoothDevice device, int block, int status);

    void onBtDeviceConnection(BluetoothDevice device, int status);

    /** status: 1 connected, 0 disconnected, 3 connecting. */
    void onConnection(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);

    void onHfpStatus(BluetoothDevice device, int status);

    void onMandatoryUpgrade(BluetoothDevice device);

    void onReceiveCommand(BluetoothDevice device, CommandBase<?, ?> command);

    void onError(BaseError error);
}
