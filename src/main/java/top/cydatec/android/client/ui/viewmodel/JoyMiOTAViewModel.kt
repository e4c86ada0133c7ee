/*
 * Drives a firmware update for the connected JoyMi device. On creation it reads the device info
 * held by CommonBluetoothManager, asks the backend whether new firmware exists, and keeps the
 * returned FirmwareInfo. startOTAUpdate builds a JoyMiOTAManager, forwards JoyMiManager connection
 * and data events into it, and registers a Bluetooth callback. When the library reports status 1
 * (connected), the firmware is downloaded, handed to the manager, and the upgrade is started.
 * Every step reports to the UI through the single _uiState flow, and releaseOtaManager must undo
 * the registrations before a new attempt and when the ViewModel is cleared.
 */
package top.cydatec.android.client.ui.viewmodel

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IBluetoothCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BleScanMessage
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.base.CommandBase
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiOTAManager
import top.cydatec.android.client.data.model.FirmwareInfo
import top.cydatec.android.client.data.model.JoyMiRetroMini2Product
import top.cydatec.android.client.data.service.RetrofitInstance
import top.cydatec.android.client.resources.DeviceResourceManager

@HiltViewModel
class JoyMiOTAViewModel @Inject constructor() : ViewModel() {
    private val apiService = RetrofitInstance.api

    /**
     * Only the init block sets this, and only when the check response has a body. downloadAndStart
     * reads its downloadUrl, so while it is null a download ends at once with "下载地址不可用".
     */
    private var firmwareInfo: FirmwareInfo? = null

    // JoyMi OTA manager
    private var otaManager: JoyMiOTAManager? = null
    private val LOG_TAG = "JoyMiOTAViewModel"
    // OTA Bluetooth callback
    private var otaBluetoothCallback: IBluetoothCallback? = null
    // Bridges on the global JoyMiManager, removed again on release
    private var connectionStateBridge: JoyMiManager.ConnectionStateListener? = null
    /**
     * The exact listener instances are kept so releaseOtaManager can remove them from the global
     * JoyMiManager again.
     */
    private var dataReceivedBridge: JoyMiManager.DataReceivedListener? = null

    /**
     * Holds the whole screen state. The init block replaces it outright; every later write goes
     * through update with copy, so untouched fields keep their values.
     */
    private val _uiState = MutableStateFlow(DeviceOTAUIState())
    val uiState: StateFlow<DeviceOTAUIState> = _uiState.asStateFlow()

    /**
     * Runs once per ViewModel. If no device info is present yet, the state keeps its defaults and
     * firmwareInfo stays null, so a later update attempt cannot find a download URL.
     */
    init {
        viewModelScope.launch {
            val deviceInfo = CommonBluetoothManager.deviceInfoState.value
            if(deviceInfo == null) {
                return@launch
            }
            val deviceResource = DeviceResourceManager.getDeviceImage(deviceInfo)
            val version = CommonBluetoothManager.deviceInfoState.value?.version
            // 保存初始状态
            _uiState.value = DeviceOTAUIState(
                name = deviceInfo.name,
                version = version ?: "未知版本",
                hasUpdate = false,
                releaseNote = "",
                deviceImageId = deviceResource.front
            )

            // The request sends an empty version when the device has none, while the UI shows
            // "未知版本". The PID comes from firmwarePid(vid, pid, version) and falls back to the
            // device PID when that returns null.
            try {
              // 发起请求
              val response = apiService.checkDeviceFirmwareUpdate(
                vid=deviceInfo.vid,
                // 按设备固件版本选择请求使用的 PID，未匹配时使用设备 PID
                pid=JoyMiRetroMini2Product.firmwarePid(
                  deviceInfo.vid,
                  deviceInfo.pid,
                  version
                ) ?: deviceInfo.pid,
                version=version ?: ""
              )


              // 处理响应数据
              if (response.body() != null) {
                // Stored for downloadAndStart. hasUpdate is copied from the body, and releaseNote
                // stays empty. A response without a body leaves the initial state and a null
                // firmwareInfo.
                firmwareInfo = response.body()
                // A whole new state is built here, so any field not passed takes the
                // DeviceOTAUIState constructor default.
                _uiState.value = DeviceOTAUIState(
                  name = deviceInfo.name,
                  version = version ?: "未知版本",
                  hasUpdate = response.body()!!.hasUpdate,
                  releaseNote = "",
                  deviceImageId = deviceResource.front
                )
              }
            } catch (e: Exception) {
              // 错误处理
              _uiState.value = DeviceOTAUIState(
                name = deviceInfo.name,
                version = version ?: "未知版本",
                hasUpdate = false,
                releaseNote = "",
                deviceImageId = deviceResource.front
              )
              // Any failure during the request or the parsing ends with hasUpdate false, and
              // firmwareInfo is left unset.
              Log.e("OTA", e.toString())
            }

        }
    }

    /**
     * Unregisters the OTA Bluetooth callback and removes both bridges first, so later JoyMiManager
     * events stop reaching this manager. It then cancels any running upgrade, releases the manager
     * and drops the references. Every step uses a safe call, so missing parts are skipped.
     */
    @SuppressLint("MissingPermission")
    fun releaseOtaManager() {
        otaBluetoothCallback?.let { otaManager?.unregisterBluetoothCallback(it) }
        connectionStateBridge?.let { JoyMiManager.removeConnectionStateListener(it) }
        dataReceivedBridge?.let { JoyMiManager.removeDataReceivedListener(it) }
        otaManager?.cancelOTA()
        otaManager?.release()
        otaManager = null
        otaBluetoothCallback = null
    }

    /**
     * Ties the cleanup to the ViewModel lifetime, so the global JoyMiManager does not keep
     * listeners that point into a cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        releaseOtaManager()
    }

    /**
     * Nothing is downloaded here. The download starts only when the registered callback later
     * receives connection status 1, and it relies on firmwareInfo having been loaded by the init
     * block. The application context is passed so the manager does not hold on to the caller's
     * context.
     */
    fun startOTAUpdate(context: Context) {
        // An earlier attempt's manager and bridges go before new ones are made.
        releaseOtaManager()
        val appContext = context.applicationContext
        otaManager = JoyMiOTAManager(appContext).also { it.configureOTA() }

        if (otaManager == null) {
            Log.e(LOG_TAG, "JoyMiOTAManager not initialized")
            return
        }

        // 更新UI状态
        _uiState.update { it.copy(isUpdating = true, updateProgress = 0f, updateStatus = "准备下载固件...") }

        // 将蓝牙设备连接状态桥接到 OTA 库（1 = 已连接，0 = 已断开）
        connectionStateBridge = object : JoyMiManager.ConnectionStateListener {
            // Turns JoyMiManager's Boolean into the integer state the OTA library takes. Events
            // with a null device are dropped.
            override fun onConnectionStateChanged(device: BluetoothDevice?, isConnected: Boolean) {
                if (device != null) {
                    otaManager?.onBtDeviceConnection(
                        device,
                        if (isConnected) 1 else 0
                    )
                }
            }
        }.also { JoyMiManager.addConnectionStateListener(it) }

        // 桥接接收到的数据
        dataReceivedBridge = object : JoyMiManager.DataReceivedListener {
            // Raw device bytes go to the OTA library unchanged. otaManager is read at event time,
            // so after a release sets it to null the data goes nowhere.
            override fun onDataReceived(device: BluetoothDevice?, data: ByteArray) {
                if (device != null) {
                    otaManager?.onReceiveDeviceData(device, data)
                }
            }
        }.also { JoyMiManager.addDataReceivedListener(it) }

        // 创建并注册蓝牙回调

        otaBluetoothCallback = object : IBluetoothCallback {
            // Status codes are handled as follows: 1 starts the mandatory-state query and the
            // download, 0 and 3 are only logged, and any other value is ignored. Each report of 1
            // runs both steps again.
            override fun onConnection(device: BluetoothDevice?, deviceStatus: Int) {
                Log.d(
                    LOG_TAG,
                    "OTA connection status changed: $deviceStatus for device: ${device?.address}"
                )

                when (deviceStatus) {
                    1 -> {
                        // 设备已连接：查询强制升级状态并开始下载固件
                        queryMandatoryUpdate()
                        // The download does not wait for the query above, because that query's
                        // result is only logged.
                        downloadAndStart()
                    }

                    0 -> {
                        Log.i(LOG_TAG, "OTA library disconnected")
                    }

                    3 -> {
                        Log.d(LOG_TAG, "OTA library connecting...")
                    }
                }
            }

            // Only logs. A disabled adapter does not change the UI state or stop the update.
            override fun onAdapterStatus(
                bEnabled: Boolean,
                scanning: Boolean
            ) {
                Log.d(
                    LOG_TAG,
                    "Bluetooth adapter status changed: enabled=$bEnabled, connecting=$scanning"
                )
                if (!bEnabled) {
                    Log.w(LOG_TAG, "Bluetooth adapter disabled")
                }
            }

            // 实现所有其他必要的接口方法
            override fun onDiscoveryStatus(scanning: Boolean, b: Boolean) {
                Log.d(LOG_TAG, "Bluetooth discovery status changed: discovering=$scanning, param2=$b")
            }

            override fun onDiscovery(device: BluetoothDevice?, message: BleScanMessage?) {
                Log.d(LOG_TAG, "Device discovered: ${device?.address}")
            }

            override fun onBleDataBlockChanged(device: BluetoothDevice?, block: Int, status: Int) {
                Log.d(LOG_TAG, "BLE data block changed: ${device?.address}, param2=$block, param3=$status")
            }

            override fun onBtDeviceConnection(device: BluetoothDevice?, status: Int) {
                Log.d(LOG_TAG, "BT device connection: ${device?.address}, status=$status")
            }

            override fun onReceiveCommand(
                device: BluetoothDevice?,
                commandBase: CommandBase<*, *>?
            ) {
                Log.d(LOG_TAG, "Received command from: ${device?.address}")
            }

            override fun onA2dpStatus(device: BluetoothDevice?, state: Int) {
                Log.d(LOG_TAG, "A2DP status changed: ${device?.address}, status=$state")
            }

            override fun onHfpStatus(device: BluetoothDevice?, state: Int) {
                Log.d(LOG_TAG, "HFP status changed: ${device?.address}, status=$state")
            }

            // Logs only. The upgrade flow goes on the same way whether or not this arrives.
            override fun onMandatoryUpgrade(device: BluetoothDevice?) {
                // 收到强制升级消息
                Log.w(LOG_TAG, "Mandatory upgrade required for device: ${device?.address}")
            }

            // Errors from the Bluetooth layer are logged but never shown in the UI state; upgrade
            // failures reach the UI through the IUpgradeCallback in startOTAUpgrade. A null error
            // is ignored.
            override fun onError(baseError: BaseError?) {
                baseError?.let {
                    Log.e(
                        LOG_TAG,
                        "OTA error: code=${it.code}, subCode=${it.subCode}, message=${it.message}"
                    )
                }
            }
        }.also {
            otaManager?.registerBluetoothCallback(it)
        }
    }

    /**
     * There are three outcomes. With no URL (including no firmwareInfo), the status becomes
     * "下载失败". If the download yields null, it becomes "升级失败". With bytes, the progress is set to
     * 1.0 and the upgrade starts. The download callback runs on the IO dispatcher, so these
     * updates and startOTAUpgrade run off the main thread, and MutableStateFlow.update keeps each
     * state change atomic.
     */
    fun downloadAndStart() {
        // 下载固件文件
        firmwareInfo?.downloadUrl?.let { url ->
            downloadFileInBackground(url) { firmwareData ->
                firmwareData?.let {
                    // 下载完成后，启动OTA升级
                    Log.i("JoyMiOTA", "Firmware downloaded successfully, size: ${it.size} bytes")

                    // 更新状态为下载完成
                    _uiState.update { state ->
                        state.copy(
                            updateProgress = 1.0f,
                            updateStatus = "固件下载完成，准备升级..."
                        )
                    }

                    // 开始OTA升级
                    startOTAUpgrade(it)
                } ?: run {
                    // 下载失败
                    Log.e("JoyMiOTA", "Failed to download firmware")
                    _uiState.update { state ->
                        state.copy(
                            isUpdating = false,
                            updateStatus = "升级失败",
                            updateError = "固件下载失败"
                        )
                    }
                }
            }
        } ?: run {
            Log.e("JoyMiOTA", "Download URL is null")
            _uiState.update { state ->
                state.copy(
                    isUpdating = false,
                    updateStatus = "下载失败",
                    updateError = "下载地址不可用"
                )
            }
        }
    }

    /**
     * 开始执行真正的OTA升级
     */
    private fun startOTAUpgrade(firmwareData: ByteArray) {
        // 设置固件文件数据
        _uiState.update { it.copy(updateProgress = 0f, updateStatus = "配置固件数据...") }

        // 配置OTA选项
        otaManager?.bluetoothOption?.setFirmwareFileData(firmwareData)

        // The firmware bytes are placed on bluetoothOption before startOTA is called. The progress
        // is reset from the 1.0 shown after the download to 0 for the upgrade phase.
        _uiState.update { it.copy(updateProgress = 0f, updateStatus = "开始升级...") }

        // 开始OTA升级
        otaManager?.startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                Log.i(LOG_TAG, "OTA upgrade started")
                _uiState.update {
                    it.copy(
                        isUpdating = true,
                        updateProgress = 0f,
                        updateStatus = "开始升级..."
                    )
                }
            }

            override fun onNeedReconnect(
                addr: String?,
                isNewReconnectWay: Boolean
            ) {
                Log.i(LOG_TAG, "Need reconnect to device: $addr (newWay: $isNewReconnectWay)")
                _uiState.update {
                    it.copy(
                        updateStatus = "设备重连中..."
                    )
                }
            }

            // The library gives a percentage, which is scaled to 0–1. For example, 42.5 becomes
            // 0.425, the log shows "42.5%", and the status shows "升级中 43%", because %.0f rounds
            // half up. The type argument is ignored, and formatting uses the default locale.
            override fun onProgress(type: Int, progress: Float) {
                Log.d(LOG_TAG, "OTA progress: ${String.format("%.1f%%", progress)}")
                _uiState.update {
                    it.copy(
                        updateProgress = (progress / 100f), // 转换为0-1范围
                        updateStatus = "升级中 ${String.format("%.0f%%", progress)}",
                    )
                }
            }

            // Sets updateSuccess to true, and it stays true until resetOTAState clears it.
            override fun onStopOTA() {
                Log.i(LOG_TAG, "OTA upgrade completed successfully")
                _uiState.update {
                    it.copy(
                        isUpdating = false,
                        updateStatus = "升级完成",
                        updateProgress = 1.0f,
                        updateSuccess = true
                    )
                }
            }

            // Leaves updateProgress at its last value, so the bar stops wherever the cancel
            // happened.
            override fun onCancelOTA() {
                Log.i(LOG_TAG, "OTA upgrade cancelled")
                _uiState.update {
                    it.copy(
                        isUpdating = false,
                        updateStatus = "升级已取消"
                    )
                }
            }

            // A null error changes nothing, so isUpdating stays true in that case.
            override fun onError(error: BaseError?) {
                error?.let {
                    Log.e(LOG_TAG, "OTA upgrade error: ${it.message}")
                    _uiState.update { state ->
                        state.copy(
                            isUpdating = false,
                            updateStatus = "升级失败",
                            updateError = it.message
                        )
                    }
                }
            }
        })
    }

    /**
     * 重置OTA状态（用于清除成功/错误状态）
     */
    fun resetOTAState() {
        // Clears only the update-related fields. The name, version, hasUpdate flag and device
        // image from the check stay as they were.
        _uiState.update {
            it.copy(
                isUpdating = false,
                updateStatus = "",
                updateProgress = 0f,
                updateSuccess = false,
                updateError = null,
            )
        }
    }

    // Query device information and check for mandatory upgrade
    private fun queryMandatoryUpdate() {
        // The result is only logged. A mandatoryUpgradeFlag of 1 is reported as mandatory-upgrade
        // mode, and no UI state changes either way.
        otaManager?.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            @SuppressLint("DefaultLocale")
            override fun onSuccess(deviceInfo: TargetInfoResponse) {
                Log.i(
                    LOG_TAG,
                    "Device info received - Version: ${deviceInfo.versionName} (${deviceInfo.versionCode})"
                )

                // Check if device is in mandatory upgrade mode
                if (deviceInfo.mandatoryUpgradeFlag == 1) {
                    Log.w(LOG_TAG, "Device is in mandatory upgrade mode!")
                } else {
                    Log.d(LOG_TAG, "Device is in normal mode")
                }
            }

            override fun onError(error: BaseError) {
                when {
                    // An error whose code and subCode are both 0 is taken to mean normal mode
                    // rather than a failure.
                    error.code == 0 && error.subCode == 0 -> {
                        Log.d(LOG_TAG, "Device in normal mode")
                    }

                    else -> {
                        Log.e(LOG_TAG, "Failed to query device status: ${error.message}")
                    }
                }
            }
        })
    }

    /**
     * 在后台线程下载文件
     */
    private fun downloadFileInBackground(
        urlString: String,
        callback: (ByteArray?) -> Unit
    ) {
        // Runs on the IO dispatcher inside viewModelScope, so clearing the ViewModel cancels the
        // coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection()
                // This first connection is used only to read the content length. The bytes come
                // from a second request opened by url.openStream below.
                connection.connect()

                val fileLength = connection.contentLength
                Log.i("JoyMiOTA", "Downloading firmware, total size: $fileLength bytes")

                val inputStream = BufferedInputStream(url.openStream())
                val outputStream = ByteArrayOutputStream()

                val buffer = ByteArray(4096)
                var totalBytesRead = 0
                var bytesRead: Int

                // Reads 4096-byte chunks until read returns -1 at the end of the stream, and
                // appends each one to the in-memory buffer.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead

                    // 更新下载进度
                    if (fileLength > 0) {
                        // Download progress fills only the first 30% of the bar. For example, with
                        // 500,000 of 1,000,000 bytes read, progress is 0.5, the bar is at 0.15,
                        // and the status reads "下载固件 (50%)". When the length is unknown (-1) or 0,
                        // no progress is shown.
                        val progress = totalBytesRead.toFloat() / fileLength
                        // A coroutine is started on viewModelScope's default main dispatcher for
                        // each chunk, so UI updates leave the IO loop, up to one per 4096 bytes.
                        viewModelScope.launch {
                            _uiState.update { state ->
                                state.copy(
                                    updateProgress = progress * 0.3f, // 下载阶段占总进度的30%
                                    updateStatus = "下载固件 (${
                                        String.format(
                                            "%.0f",
                                            progress * 100
                                        )
                                    }%)"
                                )
                            }
                        }
                    }
                }

                outputStream.flush()
                outputStream.close()
                inputStream.close()

                // A ByteArrayOutputStream still returns its contents after close, because closing
                // it has no effect.
                val firmwareData = outputStream.toByteArray()
                Log.i(
                    "JoyMiOTA",
                    "Firmware download completed, actual size: ${firmwareData.size} bytes"
                )

                // The callback is invoked on the IO thread, not the main thread.
                callback(firmwareData)

            } catch (e: Exception) {
                // Any failure, such as a malformed URL, a connection error or a read error, is
                // passed on as a null result, which downloadAndStart reports as a failed download.
                Log.e("JoyMiOTA", "Failed to download firmware: ${e.message}", e)
                callback(null)
            }
        }
    }

}
