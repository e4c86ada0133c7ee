/*
 * Finds a gamepad by BLE scan, connects to it through the vendor SDK singleton, checks its vendor
 * and product IDs, and publishes the connected device's info. The object registers itself as the
 * SDK listener once, in init. Each suspend request stores a continuation in its own slot and then
 * issues an SDK call; the matching callback resumes that continuation and clears the slot. Scan,
 * connect, info read, feature read and step-list read run in that order inside one main-thread
 * coroutine. A device that fails to connect or does not match triggers another scan, with a
 * growing exclusion list, until the 15-second timer fires.
 */
package top.cydatec.android.client.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.dorravo.sdk.interf.OnBleConnectListener
import com.dorravo.sdk.interf.OnReadBasicInfoListener
import com.dorravo.sdk.interf.OnReadFeatureListener
import com.dorravo.sdk.interf.OnReadOtaGuidListener
import com.dorravo.sdk.util.common.BleUtils
import com.dorravo.sdk.util.common.ListenerManager
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceFeature
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.ui.components.GamepadSettingBackgroundBlurImageCache
import java.util.ArrayList
import kotlin.coroutines.resume

// ==================== Extension Functions ====================

fun Device.withResolvedJoyconSide(scannedSide: JoyconSide?): Device {
    // Example: a Joycon whose joyconSide is null, found under a name that gives LEFT, comes back
    // with LEFT. A Joycon that already has a side keeps it, and a device that is not a Joycon
    // comes back unchanged.
    if (!isJoycon) return this
    return copy(joyconSide = joyconSide ?: scannedSide)
}

/**
 * Writes each byte as two uppercase hex digits, separated by spaces. For example, bytes 0x0A and
 * 0xFF give "0A FF", and an empty array gives "".
 */
fun ByteArray.bytesToHex(): String =
    joinToString(" ") { "%02X".format(it) }

object BleManager : OnReadFeatureListener, OnBleConnectListener, OnReadBasicInfoListener, OnReadOtaGuidListener {
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Addresses that connected but failed the ID check during this search. The scan skips them,
     * and the list is reset only on a call that is not a retry.
     */
    private var notMacthDeviceList = listOf<BluetoothDevice>()
    /**
     * The scan callback registered last. The timeout uses it to stop the scan, and it is set to
     * null after a device matches.
     */
    private var scanCallback: ScanCallback? = null
    // 超时时间
    private val connectTimeoutDuration = 15000L
    /**
     * Created only on the first call, not on retries, so every rescan shares the same 15-second
     * deadline.
     */
    private var timerJob: Job? = null

    /**
     * Each request kind has one continuation slot. A second request made before the callback
     * arrives overwrites the earlier continuation.
     */
    private var readFeaturesContinuation: CancellableContinuation<DeviceFeature?>? = null
    private var connectDeviceContinuation: CancellableContinuation<Unit>? = null
    private var disconnectDeviceContinuation: CancellableContinuation<Unit>? = null
    private var readDeviceInfoContinuation: CancellableContinuation<DeviceInfo>? = null
    private var readMacroStepListContinuation: CancellableContinuation<List<Int>>? = null

    /**
     * Compose state that connectionSucceeded sets and connectionFailed sets back to null. Readers
     * recompose through isConnected.
     */
    var currentBleDevice: BluetoothDevice? by mutableStateOf(null)
    val isConnected: Boolean by derivedStateOf {
        currentBleDevice != null
    }

    /**
     * Set only for a matched device that is not in Android-direct mode. Unlike the published info,
     * it keeps the pid the device reported, such as a replacement pid, instead of the catalog pid.
     */
    var realDeviceInfo: DeviceInfo? = null
    val isXboxLayout: Boolean get() = deviceInfoState.value?.isXboxLayout ?: false

    private val _deviceInfo = MutableStateFlow<DeviceInfo?>(null)
    /**
     * Null before the first match and after a mismatch. connectionFailed keeps the last value but
     * marks it as not connected.
     */
    val deviceInfoState = _deviceInfo.asStateFlow()

    var deviceFeatures: DeviceFeature? = null;
    private val featureJson = Json { ignoreUnknownKeys = true }
    /**
     * The timeout timer and the per-result connect flow both run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        addListeners()
    }

    /**
     * A no-op until a scan starts. It then stops the current callback, and it becomes a no-op
     * again once a device is picked, because the scan is already stopped by then.
     */
    private var stopScanAction: () -> Unit = {}
    /**
     * Set when a scan result is picked and cleared by the connection callbacks. While it is set,
     * new calls and later scan results are ignored.
     */
    private var isConnecting = false

    fun scanAndConnectDevice(
        context: Context,
        device: Device,
        isRetry: Boolean = false,
        scanFinished: () -> Unit = {},
        scanTimeout: () -> Unit = {},
        scanFailed: (String) -> Unit = {}
    ) {
        bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // A call made while a connection is in progress does nothing, and none of its callbacks
        // will fire.
        if (isConnecting) return
        if (!isRetry) {
            notMacthDeviceList = listOf()
            // When the timer fires, it stops whichever scan callback is current at that moment,
            // which after retries is the newest one.
            timerJob = scope.launch {
                delay(connectTimeoutDuration)
                withContext(Dispatchers.Main) {
                    bluetoothManager.adapter.bluetoothLeScanner?.stopScan(scanCallback);
                    scanTimeout()
                }
            }
        }
        startScan(
            bluetoothAdapter = bluetoothManager.adapter,
            device = device
        ) { result ->
            scope.launch {
                val deviceName = result.scanRecord?.deviceName ?: result.device.name
                val btJoyconSide = JoyconSide.fromBluetoothName(deviceName)
                // Suspends until connectionSucceeded resumes it (one second later) or
                // connectionFailed resumes it.
                connectDevice(context, result.device)
                // connectionFailed resumes the wait with no device: scan again, as for a mismatch.
                if (currentBleDevice == null) {
                    scanAndConnectDevice(context, device, true, scanFinished, scanTimeout, scanFailed)
                    return@launch
                }
                // Suspends until receiveDeviceInfo supplies vid, pid, version and mode.
                val deviceInfo = readDeviceInfo()
                // Matches when the vid is equal and the pid is either the catalog pid or one of
                // replacePids. Example: with catalog pid "A" and replacePids ["B"], a device that
                // reports "B" matches.
                if (deviceInfo != null && deviceInfo.vid == device.vid && (deviceInfo.pid == device.pid || device.replacePids?.contains(deviceInfo.pid) == true)) {
                    val resolvedDevice = device.withResolvedJoyconSide(btJoyconSide)
                    val finalJoyconSide = resolvedDevice.joyconSide
                    // The published info carries the catalog name and pid ("" when the catalog pid
                    // is null), plus layout and style with false or "" as defaults.
                    val connectedDeviceInfo = deviceInfo.copy(
                        name = device.name,
                        pid = device.pid ?: "",
                        isConnected = true,
                        isXboxLayout = device.isXboxLayout ?: false,
                        style = device.style ?: "",
                        joyconSide = finalJoyconSide
                    )
                    // A device in Android-direct mode passes the ID check but is disconnected, and
                    // scanFailed is called with the "not supported mode" text.
                    if (deviceInfo.mode != DeviceMode.MODE_ANDROID_DIRECT) {
                        realDeviceInfo = deviceInfo.copy(
                            name = device.name,
                            isConnected = true,
                            isXboxLayout = device.isXboxLayout ?: false,
                            style = device.style ?: "",
                            joyconSide = finalJoyconSide
                        )
                        CommonBluetoothManager.currentConnectedDevice = resolvedDevice
                        // 保存最后连接的设备
                        val preferencesManager = PreferencesManager(context)
                        // The resolved catalog Device is stored as JSON under "LastConnectDevice".
                        val deviceJson = preferencesManager.json.encodeToString(Device.serializer(), resolvedDevice)
                        preferencesManager.preferences?.edit {
                            putString("LastConnectDevice", deviceJson)
                        }
                        // The connection is published before the feature and step-list reads.
                        _deviceInfo.value = connectedDeviceInfo
                        readCKDeviceFeature()
                        // Both reads suspend in order, so scanFinished runs only after both of
                        // their callbacks have arrived.
                        readMacroSupportStepList()
                        scanFinished()
                    } else {
                        disconnectDevice()
                        scanFailed(context.getString(R.string.text_not_supported_mode))
                    }
                    // Runs on both branches of an ID match, including the unsupported-mode case,
                    // so the timeout cannot fire afterwards.
                    timerJob?.cancel()
                    timerJob = null
                    scanCallback = null
                } else {
                    _deviceInfo.value = null
                    Log.i("BleManager", "not match device: $result")
                    // The address is excluded before the retry, so the next scan skips this
                    // device. isRetry keeps both the exclusion list and the original timer.
                    notMacthDeviceList = notMacthDeviceList + result.device
                    disconnectDevice()
                    scanAndConnectDevice(context, device, true, scanFinished, scanTimeout, scanFailed)
                }
            }
        }
    }

    // 断开连接
    suspend fun disconnectDevice() =
        suspendCancellableCoroutine<Unit> { continuation ->
            disconnectDeviceContinuation = continuation
            // This continuation is resumed only by connectionFailed, which the SDK calls once the
            // link drops.
            currentBleDevice?.let {
                Log.i("BleManager", "OnDestory start disconnectDevice")
                BleUtils.getInstance().disConnectDevice(it)
            }
        }

    // 手柄校准
    fun resetGamepadAxis() {
        // Fire-and-forget; the SDK reports back through receiveCKDeviceSensorCalibrationKey, which
        // only logs.
        BleUtils.getInstance().enterCKDeviceSensorCalibration()
    }

    // 重置手柄设置
    fun resetGamepadSettingsToDefault() {
        // Fire-and-forget; receiveCKDeviceResetFactorySuccess only logs the result.
        BleUtils.getInstance().writeCKDeviceResetFactory()
    }

    // 停止扫描
    fun stopScan() {
        // Stops both the scan and the timer, so scanTimeout is not called after this.
        stopScanAction()
        timerJob?.cancel()
        timerJob = null
    }

    // 扫描手柄
    private fun startScan(
        bluetoothAdapter: BluetoothAdapter?,
        device: Device,
        scanResult: (ScanResult) -> Unit
    ) {
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                Log.i("BleManager", "onScanResult callbackType = $callbackType result = $result")
                val deviceName = result.scanRecord?.deviceName ?: result.device.name
                // Reads the manufacturer-specific data stored under that company identifier in the
                // advertisement.
                val data = result.scanRecord?.getManufacturerSpecificData(0x6c42)
                // 判断是否为指定类型设备
                if (data?.bytesToHex() == "75 65") {
                    val isNotMatchDevice =
                        notMacthDeviceList.any { it.address == result.device.address }
                    // A side mismatch counts only for a Joycon search that names a side; otherwise
                    // any side is accepted.
                    val isNotMatchJoyconSide = device.isJoycon &&
                        device.joyconSide != null &&
                        JoyconSide.fromBluetoothName(deviceName) != device.joyconSide
                    Log.i("BleManager", "isNotMatchDevice = $isNotMatchDevice")
                    Log.i("BleManager", "isNotMatchJoyconSide = $isNotMatchJoyconSide")
                    // The first acceptable result wins. The guard is set and the scan stopped
                    // before the connect flow starts.
                    if (!isConnecting && !isNotMatchDevice && !isNotMatchJoyconSide) {
                        isConnecting = true
                        Log.i("BleManager", "Found device name: $deviceName")
                        stopScanAction = {}
                        bluetoothAdapter?.bluetoothLeScanner?.stopScan(this)
                        scanResult(result)
                    }
                }
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                Log.i("BleManager", "批量处理扫描结果")
            }

            // Scan failures are only logged. The caller finds out through scanTimeout once the
            // 15-second timer fires.
            override fun onScanFailed(errorCode: Int) {
                Log.i("BleManager", "扫描失败")
            }
        }
        scanCallback = callback
        // startScan is skipped when the adapter or scanner is null, but stopScanAction is still
        // set.
        bluetoothAdapter?.bluetoothLeScanner?.startScan(callback)
        stopScanAction = {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback)
        }
    }

    // region EVENT
    // 添加回调监听
    private fun addListeners() {
        // 添加蓝牙连接回调监听
        ListenerManager.getInstance().setOnBleConnectListener(this)
        // 添加读取基础单元回调监听
        ListenerManager.getInstance().setOnReadBasicInfoListener(this)
        // 添加读取功能单元回调监听
        ListenerManager.getInstance().setOnChangeKeyReadFeatureListener(this)
        // 添加读GUID回调监听
        ListenerManager.getInstance().setOnChangeKeyReadOtaGuidListener(this)
    }

    // endregion

    // settings
    private suspend fun connectDevice(context: Context, device: BluetoothDevice) =
        suspendCancellableCoroutine<Unit> { continuation ->
            connectDeviceContinuation = continuation
            // Resumed by connectionSucceeded or connectionFailed. connectionTimeOut only clears
            // isConnecting and leaves this slot as it is.
            BleUtils.getInstance().connectDevice(context, device)
        }

    private suspend fun readDeviceInfo() =
        suspendCancellableCoroutine<DeviceInfo> { continuation ->
            readDeviceInfoContinuation = continuation
            // receiveDeviceInfo resumes this with a DeviceInfo built from the SDK values, using ""
            // for any nulls.
            BleUtils.getInstance().readDeviceInfo()
        }

    /**
     * Issues three SDK calls, but only receiveCKDeviceFeature resumes the wait. receiveDeviceName
     * only logs.
     */
    private suspend fun readCKDeviceFeature() =
        suspendCancellableCoroutine<DeviceFeature?> { continuation ->
            readFeaturesContinuation = continuation

            // 读取手柄特征值
            BleUtils.getInstance().readCKDeviceFeature()
            // 读取设备名称
            BleUtils.getInstance().readDeviceName()
            // 进入手柄操作模式
            BleUtils.getInstance().enterCKDeviceOperationMode()
        }

    /**
     * The callback resumes with the reported list, or with an empty list when the SDK passes null.
     */
    suspend fun readMacroSupportStepList() =
        suspendCancellableCoroutine<List<Int>?> { continuation ->
            readMacroStepListContinuation = continuation
            BleUtils.getInstance().readDeviceSupportStepList()
        }

    // region callback

    // 连接失败
    override fun connectionFailed(bluetoothDevice: BluetoothDevice?) {
        // 重置扫描状态
        isConnecting = false
        // Handles both a failed connect and a completed disconnect, so it resumes both waits and
        // clears the cached gamepad background image.
        currentBleDevice = null
        // 更新蓝牙连接状态
        _deviceInfo.update {
            it?.copy(
                isConnected = false
            )
        }
        GamepadSettingBackgroundBlurImageCache.image = null

        connectDeviceContinuation?.resume(Unit)
        connectDeviceContinuation = null

        disconnectDeviceContinuation?.resume(Unit)
        disconnectDeviceContinuation = null
        Log.i("BleManager", "connectionFailed")
    }

    // 连接成功
    override fun connectionSucceeded(bluetoothDevice: BluetoothDevice?) {
        Log.i("BleManager", "connectionSucceeded")
        isConnecting = false
        // The continuation is read when the delayed runnable fires, one second later, and only
        // then does the caller go on to readDeviceInfo.
        currentBleDevice = bluetoothDevice
        // 延迟1秒后再结束连接等待
        Handler(Looper.getMainLooper()).postDelayed({
            connectDeviceContinuation?.resume(Unit)
            connectDeviceContinuation = null
        }, 1000)
    }

    // 连接超时
    override fun connectionTimeOut(bluetoothDevice: BluetoothDevice?) {
        // Only clears the connecting guard; it does not resume the connect wait.
        isConnecting = false
    }

    // 获取设备信息
    override fun receiveDeviceInfo(deviceVid: String?, devicePid: String?, deviceVersion: String?, deviceModel: Int) {
        // The mode is mapped with DeviceMode.fromInt, and the platform is always ZX.
        val deviceInfo = DeviceInfo(
            vid = deviceVid ?: "",
            pid = devicePid ?: "",
            version = deviceVersion ?: "",
            mode = DeviceMode.fromInt(deviceModel),
            platform = DevicePlatform.ZX
        )
        readDeviceInfoContinuation?.resume(deviceInfo)
        readDeviceInfoContinuation = null
        Log.i("BleManager", "receiveDeviceInfo: \n  vid: $deviceVid \n  pid: $devicePid \n  version: $deviceVersion \n  mode: $deviceModel")
    }

    // OTA升级
    fun startOTAUpdate() {
        BleUtils.getInstance().startOtaUpgrade()
    }

    /**
     * Slot for the GUID read. It is cleared either by the callback or by cancellation on timeout.
     */
    private var readOtaGuidContinuation: CancellableContinuation<String>? = null

    suspend fun prepareOTAUpdate(): Boolean {
        // Waits at most 5 seconds. On timeout, guid is null and the cancellation handler clears
        // the slot, but only if no newer request has replaced it.
        val guid = withTimeoutOrNull(5_000L) {
            suspendCancellableCoroutine<String> { continuation ->
                readOtaGuidContinuation = continuation
                continuation.invokeOnCancellation {
                    if (readOtaGuidContinuation === continuation) {
                        readOtaGuidContinuation = null
                    }
                }
                BleUtils.getInstance().readCKDeviceGuid()
            }
        }

        // A null or blank GUID counts as failure, so false means an OTA upgrade should not start.
        val hasGuid = !guid.isNullOrBlank()
        if (hasGuid) {
            Log.i("BleManager", "OTA receiveCKDeviceGuid = $guid")
        } else {
            Log.e("BleManager", "OTA readCKDeviceGuid timeout")
        }
        return hasGuid
    }

    // 获取设备名称
    override fun receiveDeviceName(name: String?) {
        Log.i("BleManager", "receiveDeviceName: " + name)
    }

    // 重置所有按钮设置
    override fun receiveCKDeviceResetFactorySuccess() {
        Log.i("BleManager", "receiveCKDeviceResetFactorySuccess")
    }

    // 返回陀螺仪校准模式校验数据
    override fun receiveCKDeviceSensorCalibrationKey(key: Int) {
        Log.i("BleManager", "receiveCKDeviceSensorCalibrationKey: " + key)
    }

    // 读取模拟按键设置
    override fun receiveDeviceAllKeyList(allKeysList: java.util.ArrayList<Int>?) {
        Log.i("BleManager", "receiveDeviceAllKeyList: " + allKeysList)
    }

    override fun receiveCKDeviceGuid(guid: String?) {
        // The slot is cleared before resuming, so a callback that arrives after the timeout finds
        // nothing. The isActive check skips a continuation that was already cancelled.
        val continuation = readOtaGuidContinuation
        readOtaGuidContinuation = null
        if (continuation != null && continuation.isActive) {
            continuation.resume(guid.orEmpty())
        }
    }

    // 获取设备电量
    override fun receiveDeviceBattery(batteryLevel: Int) {

    }

    // 获取宏记录列表
    override fun receiveDeviceSupportStepList(stepList: ArrayList<Int>?) {
        // Resumes readMacroSupportStepList with the list, or with an empty list when the SDK
        // passes null.
        readMacroStepListContinuation?.resume(stepList ?: emptyList<Int>())
        readMacroStepListContinuation = null
        Log.i("BleManager", "receiveDeviceSupportStepList: " + stepList)
    }

    // 获取手柄特征值
    override fun receiveCKDeviceFeature(features: String?) {
        // A null or undecodable payload resumes with null and leaves deviceFeatures at its previous
        // value. Keys that DeviceFeature does not declare are ignored.
        val decoded = features?.let { runCatching { featureJson.decodeFromString<DeviceFeature>(it) }.getOrNull() }
        if (decoded == null) {
            readFeaturesContinuation?.resume(null)
            readFeaturesContinuation = null
            return
        }
        // Only a payload that decodes successfully replaces the stored features.
        deviceFeatures = decoded
        readFeaturesContinuation?.resume(deviceFeatures)
        readFeaturesContinuation = null
        Log.i("BleManager", "receiveCKDeviceFeature + ${deviceFeatures}")
    }

    // endregion
}
