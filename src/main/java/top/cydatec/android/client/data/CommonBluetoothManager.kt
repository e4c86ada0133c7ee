/*
 * Routes Bluetooth scan, connect, disconnect and connection checks to one of several
 * platform-specific managers. It picks the manager from the platform string of the device last
 * passed to scanAndConnectDevice. A polling coroutine compares that device's platform with
 * currentPlatform every 100 ms. On a change it cancels the old collector and starts one that
 * copies the matching manager's device-info flow into deviceInfoState. isConnected and
 * disconnectDevice read currentPlatform, which can trail currentConnectedDevice by up to one poll
 * interval.
 */
package top.cydatec.android.client.data

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform

/**
 * 统一的蓝牙管理器，根据设备平台自动选择正确的管理器
 */
object CommonBluetoothManager {
    
    private const val TAG = "CommonBluetoothManager"
    
    /**
     * Every coroutine this object starts runs on the main dispatcher. Nothing in this object
     * cancels the scope, so the polling loop runs for the life of the process.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    // 当前连接的设备信息
    var currentConnectedDevice: Device? = null

    // 当前使用的平台
    var currentPlatform: DevicePlatform? = null
    
    // 统一的设备信息状态流
    private val _deviceInfoState = MutableStateFlow<DeviceInfo?>(null)
    /**
     * Read-only view of the mirrored state. It is set to null only when the platform becomes
     * UNKNOWN. Otherwise it holds the latest value from whichever manager is being collected.
     */
    val deviceInfoState: StateFlow<DeviceInfo?> = _deviceInfoState

    /**
     * The single collector that currently mirrors a manager flow. It is replaced on every platform
     * change and is null for UNKNOWN.
     */
    private var collectionJob: Job? = null

    val isConnected: Boolean
        get() {
            // Keys off currentPlatform, so it returns false before the first poll has run. Both
            // JoyMi platforms ask the same JoyMiManager.
            return when (currentPlatform) {
                DevicePlatform.ZX -> BleManager.isConnected
                DevicePlatform.GMACRO -> GMacroManager.isConnected
                DevicePlatform.JOYMI -> JoyMiManager.isConnected()
                DevicePlatform.JOYMI_V2 -> JoyMiManager.isConnected()
                DevicePlatform.MTD -> MTDManager.isConnected
                else -> false
            }
        }

    /**
     * Runs on first access to this object and starts the polling loop with no further setup call.
     */
    init {
        // 监听平台切换
        scope.launch {
            observePlatformChanges()
        }
    }

    private fun observePlatformChanges() {
        // The first pass always sees a change because currentPlatform starts null. So a collector,
        // or the UNKNOWN reset, is set up right away.
        scope.launch {
            while (true) {
                val targetPlatform = DevicePlatform.fromString(currentConnectedDevice?.platform)
                // Collection restarts only on a platform change. For example, switching the device
                // from ZX to MTD cancels the BleManager collector and starts the MTD one.
                // Connecting a second ZX device leaves the existing collector running.
                if (targetPlatform != currentPlatform) {
                    Log.d(TAG, "Platform changed to: $targetPlatform")
                    currentPlatform = targetPlatform
                    
                    // 取消之前的收集任务
                    collectionJob?.cancel()
                    
                    // 为新平台创建收集任务
                    collectionJob = when (targetPlatform) {
                        DevicePlatform.ZX -> collectFromZXFlow()
                        DevicePlatform.GMACRO -> collectFromGMacroFlow()
                        DevicePlatform.JOYMI -> collectFromJoyMiFlow()
                        DevicePlatform.JOYMI_V2 -> collectFromJoyMiFlow()
                        DevicePlatform.MTD -> collectFromMTDFlow()
                        // No manager backs this platform, so the state is cleared and no collector
                        // is kept.
                        DevicePlatform.UNKNOWN -> {
                            _deviceInfoState.value = null
                            null
                        }
                    }
                }
                // This interval bounds how long deviceInfoState and currentPlatform lag behind a
                // newly set device.
                delay(100) // 每100ms检查一次平台变化
            }
        }
    }
    
    /**
     * Each collectFrom function launches a job that copies every value of one manager's StateFlow
     * into the shared state. A new job first emits that manager's current value.
     */
    private fun collectFromZXFlow(): Job {
        return scope.launch {
            BleManager.deviceInfoState.collectLatest { deviceInfo ->
                _deviceInfoState.value = deviceInfo
            }
        }
    }
    
    private fun collectFromGMacroFlow(): Job {
        return scope.launch {
            GMacroManager.deviceInfoState.collectLatest { deviceInfo ->
                _deviceInfoState.value = deviceInfo
            }
        }
    }
    
    /**
     * Used for both JOYMI and JOYMI_V2. Switching between those two still restarts this collector
     * because the platform values differ.
     */
    private fun collectFromJoyMiFlow(): Job {
        return scope.launch {
            JoyMiManager.deviceInfoState.collectLatest { deviceInfo ->
                _deviceInfoState.value = deviceInfo
            }
        }
    }

    private fun collectFromMTDFlow(): Job {
        return scope.launch {
            MTDManager.deviceInfoState.collectLatest { deviceInfo ->
                Log.d(TAG, "MTD deviceInfo updated: $deviceInfo")
                _deviceInfoState.value = deviceInfo
            }
        }
    }

    /**
     * 扫描并连接设备，根据设备平台自动选择正确的管理器
     */
    fun scanAndConnectDevice(
        context: Context,
        device: Device,
        isRetry: Boolean = false,
        scanFinished: () -> Unit = {},
        scanTimeout: () -> Unit = {},
        scanFailed: (String) -> Unit = {}
    ) {
        // Stored before dispatch so the poller switches to this platform even when the scan later
        // times out or fails. An UNKNOWN device is stored too.
        currentConnectedDevice = device
        val platform = DevicePlatform.fromString(device.platform)
        Log.i(TAG, "Connecting to device: ${device.name}, platform: $platform")
        // The platform is computed here from the device directly rather than read from
        // currentPlatform, which may not have caught up yet.
        when (platform) {
            DevicePlatform.ZX -> {
                Log.i(TAG, "Using BleManager for ZX platform device")
                // The ZX, GMacro and JoyMi branches wrap each callback in a log line before
                // passing it to the caller.
                BleManager.scanAndConnectDevice(
                    context = context,
                    device = device,
                    isRetry = isRetry,
                    scanFinished = {
                        Log.i(TAG, "ZX device connection finished")
                        scanFinished()
                    },
                    scanTimeout = {
                        Log.i(TAG, "ZX device connection timeout")
                        scanTimeout()
                    },
                    scanFailed = { error ->
                        Log.i(TAG, "ZX device connection failed: $error")
                        scanFailed(error)
                    }
                )
            }
            DevicePlatform.GMACRO -> {
                Log.i(TAG, "Using GMacroManager for GMacro platform device")
                GMacroManager.scanAndConnectDevice(
                    context = context,
                    device = device,
                    isRetry = isRetry,
                    scanFinished = {
                        Log.i(TAG, "GMacro device connection finished")
                        scanFinished()
                    },
                    scanTimeout = {
                        Log.i(TAG, "GMacro device connection timeout")
                        scanTimeout()
                    },
                    scanFailed = { error ->
                        Log.i(TAG, "GMacro device connection failed: $error")
                        scanFailed(error)
                    }
                )
            }
            DevicePlatform.JOYMI -> {
                Log.i(TAG, "Using JoyMiManager for JoyMi platform device")
                JoyMiManager.scanAndConnectDevice(
                    context = context,
                    device = device,
                    isRetry = isRetry,
                    scanFinished = {
                        Log.i(TAG, "JoyMi device connection finished")
                        scanFinished()
                    },
                    scanTimeout = {
                        Log.i(TAG, "JoyMi device connection timeout")
                        scanTimeout()
                    },
                    scanFailed = { error ->
                        Log.i(TAG, "JoyMi device connection failed: $error")
                        scanFailed(error)
                    }
                )
            }
            DevicePlatform.JOYMI_V2 -> {
                Log.i(TAG, "Using JoyMiManager transport for JoyMi v2 platform device")
                // JoyMi v2 devices use the same manager and call as JOYMI. Only the log text
                // differs.
                JoyMiManager.scanAndConnectDevice(
                    context = context,
                    device = device,
                    isRetry = isRetry,
                    scanFinished = {
                        Log.i(TAG, "JoyMi v2 device connection finished")
                        scanFinished()
                    },
                    scanTimeout = {
                        Log.i(TAG, "JoyMi v2 device connection timeout")
                        scanTimeout()
                    },
                    scanFailed = { error ->
                        Log.i(TAG, "JoyMi v2 device connection failed: $error")
                        scanFailed(error)
                    }
                )
            }
            DevicePlatform.MTD -> {
                Log.i(TAG, "Using native MTD GATT transport")
                // The caller's callbacks are passed through unchanged, so this path adds no log
                // line around them.
                MTDManager.scanAndConnectDevice(
                    context = context,
                    device = device,
                    isRetry = isRetry,
                    scanFinished = scanFinished,
                    scanTimeout = scanTimeout,
                    scanFailed = scanFailed
                )
            }
            DevicePlatform.UNKNOWN -> {
                Log.e(TAG, "Unknown platform: ${device.platform}")
                // Fails synchronously through the callback without touching any manager.
                // currentConnectedDevice still holds this device.
                scanFailed("Unsupported device platform: ${device.platform}")
            }
        }
    }
    
    /**
     * 断开当前设备
     */
    suspend fun disconnectDevice() {
        // Dispatches on currentPlatform, not on the device. It does not clear
        // currentConnectedDevice, so the poller keeps the same collector after a disconnect.
        when (currentPlatform) {
            DevicePlatform.ZX -> BleManager.disconnectDevice()
            DevicePlatform.GMACRO -> GMacroManager.disconnectDevice()
            DevicePlatform.JOYMI -> JoyMiManager.disconnect()
            DevicePlatform.JOYMI_V2 -> JoyMiManager.disconnect()
            DevicePlatform.MTD -> MTDManager.disconnectDevice()
            else -> {}
        }
    }
}
