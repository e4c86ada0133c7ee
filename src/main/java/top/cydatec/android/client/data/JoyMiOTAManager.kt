package top.cydatec.android.client.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.impl.RcspAuth
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError

/**
 * OTA Manager for JoyMi device upgrades.
 * Extends BluetoothOTAManager and integrates with JoyMiManager for BLE communication.
 */
class JoyMiOTAManager(private val appContext: Context) : BluetoothOTAManager(appContext) {
    
    companion object {
        private const val LOG_TAG = "JoyMiOTAManager"
    }
    
    // Store the Android context for connection
    private val context: Context get() = appContext
    
    init {
        Log.d(LOG_TAG, "JoyMiOTAManager initialized")
    }
    
    /**
     * Override sendDataToDevice to send OTA data to device via JoyMiManager.
     * This is the primary method for sending OTA commands and firmware chunks.
     */
    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        // Either one being null makes the send return false, and nothing is thrown to the OTA
        // library.
        if (device == null || data == null) {
            Log.e(LOG_TAG, "sendDataToDevice: device or data is null")
            return false
        }
        
        // Check if the device is connected
        val connectedDevice = JoyMiManager.connectedDevice
        // Only sends to the device JoyMiManager already holds. A request for any other address
        // returns false rather than connecting.
        if (connectedDevice == null || connectedDevice.address != device.address) {
            Log.e(LOG_TAG, "sendDataToDevice: Device not connected or address mismatch")
            return false
        }
        
        if (!JoyMiManager.isConnected) {
            Log.e(LOG_TAG, "sendDataToDevice: JoyMiManager not connected")
            return false
        }
        
        try {
            Log.d(LOG_TAG, "Sending OTA data via JoyMiManager: ${data.size} bytes")
            return sendDataViaJoyMiManager(data)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to send data via JoyMiManager: ${e.message}", e)
        }
        
        // Reached only when sending threw.
        return false
    }
    
    /**
     * Sends data via JoyMiManager's rawdata interface.
     * @param data Data to send
     * @return true if data was sent successfully
     */
    private fun sendDataViaJoyMiManager(data: ByteArray): Boolean {
        try {
            Log.d(LOG_TAG, "Sending ${data.size} bytes to device via JoyMiManager")
            
            // Use JoyMiManager's sendRawData method to send data directly
            val success = JoyMiManager.sendRawData(data)
            
            return success
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to send data via JoyMiManager: ${e.message}", e)
            return false
        }
    }
    
    /**
     * Configures the OTA manager for JoyMi device.
     * @param firmwareData Firmware data to upgrade (optional)
     */
    fun configureOTA(firmwareData: ByteArray? = null) {
        // Create OTA configuration
        val config = BluetoothOTAConfigure.createDefault().apply {
            priority = 0
            isUseAuthDevice = true  // Use auth device
            // The MTU is not negotiated here. onMtuChanged below passes the value JoyMiManager
            // already holds.
            isNeedChangeMtu = false // Don't change MTU
            isUseReconnect = false  // Don't use reconnect
            
            // Set firmware data if provided
            firmwareData?.let { data ->
                firmwareFileData = data
            }
        }
        // The configuration is applied before the connection and MTU are reported below.
        super.configure(config)
        
        // Set authentication timeout
        RcspAuth.setAuthTimeout(5 * 1000L)
        // Report the current connection (status 1) and MTU to the OTA library
        onBtDeviceConnection(JoyMiManager.connectedDevice, 1)
        // The 3-byte ATT header is added back, so a currentMtu of 244 is reported as 247.
        onMtuChanged(JoyMiManager.bluetoothGatt,JoyMiManager.currentMtu + 3, BluetoothGatt.GATT_SUCCESS)
        
        Log.d(LOG_TAG, "OTA configured with firmware: data provided")
    }
    
    /**
     * Returns the currently connected device.
     */
    override fun getConnectedDevice(): BluetoothDevice? {
        // Null whenever JoyMiManager holds no device.
        return JoyMiManager.connectedDevice
    }
    
    /**
     * Returns the Bluetooth GATT interface.
     */
    override fun getConnectedBluetoothGatt(): BluetoothGatt? {
        return JoyMiManager.bluetoothGatt
    }
    
    /**
     * Connects to a Bluetooth device using JoyMiManager.
     */
    override fun connectBluetoothDevice(device: BluetoothDevice?) {
        if (device == null) {
            Log.e(LOG_TAG, "connectBluetoothDevice: device is null")
            return
        }
        
        Log.d(LOG_TAG, "Connecting to device via JoyMiManager: ${device.address}")
        // The link is opened through JoyMiManager, so this class and JoyMiManager share one
        // connection.
        JoyMiManager.connectDevice(device, context)
    }
    
    /**
     * Disconnects from a Bluetooth device.
     */
    override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
        if (device == null) {
            Log.e(LOG_TAG, "disconnectBluetoothDevice: device is null")
            return
        }
        
        Log.d(LOG_TAG, "Disconnecting device via JoyMiManager: ${device.address}")
        // The argument is only logged. JoyMiManager.disconnect drops whatever device it holds.
        JoyMiManager.disconnect()
    }
    
    /**
     * Handles error events during OTA process.
     */
    override fun errorEventCallback(error: BaseError?) {
        // A null error is ignored without logging.
        error?.let {
            Log.e(LOG_TAG, "OTA error event: ${it.message}")
        }
    }
    
}
