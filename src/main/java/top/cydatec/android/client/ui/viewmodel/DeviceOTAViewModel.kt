/*
 * Runs the firmware update screen for the connected device and picks one of two update paths by
 * platform. On creation it reads the device details, asks the firmware API whether an update
 * exists, and publishes the result as a DeviceOTAUIState through a StateFlow. startOTAUpdate has
 * two paths. On MTD devices it downloads and parses the image and hands it to MTDManager with a
 * progress callback. On other devices it prepares BleManager, downloads in the background and
 * feeds the bytes to a BleOtaManager, whose listener callbacks on this class start the transfer
 * and report progress, success or failure. firmwareInfo from the initial check must exist before
 * an update can start.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bluetrum.fota.bluetooth.BleOtaManager
import com.bluetrum.fota.bluetooth.OtaError
import com.bluetrum.fota.bluetooth.OtaManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDOTAFirmwareImage
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.FirmwareInfo
import top.cydatec.android.client.data.model.JoyMiRetroMini2Product
import top.cydatec.android.client.data.service.RetrofitInstance
import top.cydatec.android.client.resources.DeviceResourceManager

@HiltViewModel
class DeviceOTAViewModel @Inject constructor() : ViewModel(), OtaManager.EventListener {
    private val apiService = RetrofitInstance.api
    /**
     * Created only on the non-MTD path; onOtaReady reads it to start the transfer.
     */
    private var otaManager: BleOtaManager? = null
    /**
     * Filled by the update check; while it is null, or has no download URL, startOTAUpdate ends
     * with an invalid-address error.
     */
    private var firmwareInfo: FirmwareInfo? = null

    private val _uiState = MutableStateFlow(DeviceOTAUIState())
    val uiState: StateFlow<DeviceOTAUIState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // MTD devices take their own check path and never touch BleManager.
            if (CommonBluetoothManager.currentPlatform == DevicePlatform.MTD) {
                setupMTDOTA()
                return@launch
            }

            // Without BleManager device info the state stays at its defaults.
            val deviceInfo = BleManager.realDeviceInfo ?: return@launch
            val deviceImage =  DeviceResourceManager.getDeviceImage(deviceInfo)
            val status = CommonBluetoothManager.deviceInfoState.value
            val initialVersion = status?.version ?: "未知版本"

            // Published before the network call so the screen shows name, image and version at
            // once, with hasUpdate false until the check answers.
            _uiState.value = DeviceOTAUIState(
                name = deviceInfo.name,
                version = initialVersion,
                hasUpdate = false,
                releaseNote = "",
                deviceImageId = deviceImage.front
            )

            try {
                // A non-null result replaces the device pid in the query; null falls back to
                // deviceInfo.pid.
                val pidDuringUpdate = JoyMiRetroMini2Product.firmwarePid(deviceInfo.vid, deviceInfo.pid, status?.version)

                val response = apiService.checkDeviceFirmwareUpdate(
                    deviceInfo.vid,
                    pidDuringUpdate  ?: deviceInfo.pid,
                    status?.version ?: ""
                )

                // A null body, as Retrofit gives for non-2xx responses, leaves the first state in
                // place and firmwareInfo null.
                response.body()?.let { info ->
                    firmwareInfo = info
                    _uiState.value = DeviceOTAUIState(
                        name = deviceInfo.name,
                        version = initialVersion,
                        hasUpdate = info.hasUpdate,
                        releaseNote = "",
                        deviceImageId = deviceImage.front
                    )
                }
            } catch (e: Exception) {
                // Any failure of the check is shown as "no update" rather than as an error.
                _uiState.value = DeviceOTAUIState(
                    name = deviceInfo.name,
                    version = initialVersion,
                    hasUpdate = false,
                    releaseNote = "",
                    deviceImageId = deviceImage.front
                )
                Log.e("OTA", e.toString())
            }
        }
    }

    /**
     * The updating flag is set and any earlier error cleared before the coroutine runs, so the UI
     * reacts at once; updateSuccess is not reset here.
     */
    fun startOTAUpdate(context: Context) {
        _uiState.update {
            it.copy(
                isUpdating = true,
                updateProgress = 0f,
                updateError = null
            )
        }

        viewModelScope.launch {
            if (CommonBluetoothManager.currentPlatform == DevicePlatform.MTD) {
                startMTDOTAUpdate()
                return@launch
            }

            // A false result ends the attempt with an error before anything is downloaded.
            val success = BleManager.prepareOTAUpdate()
            if (!success) {
                _uiState.update {
                    it.copy(
                        isUpdating = false,
                        updateError = "OTA initialization timeout"
                    )
                }
                return@launch
            }

            firmwareInfo?.downloadUrl?.let { url ->
                downloadFileInBackground(url) {
                    // The callback runs on the IO coroutine started by downloadFileInBackground;
                    // null means the download threw.
                    if (it != null) {
                        // BleManager is switched into update mode before the OTA manager is built
                        // and given the data.
                        BleManager.startOTAUpdate()

                        BleManager.currentBleDevice?.let { dvc ->
                            BleOtaManager(context, dvc, this@DeviceOTAViewModel).apply {
                                // Stored before init so that onOtaReady, fired later by the
                                // library, can find the manager and call startOTA.
                                this@DeviceOTAViewModel.otaManager = this
                                init()
                                setOtaData(it)
                                setOtaFirmwareVersion(65535)
                            }
                        } ?: _uiState.update { s -> s.copy(isUpdating = false, updateError = "设备未连接") }
                    } else {
                        _uiState.update { s -> s.copy(isUpdating = false, updateError = "固件下载失败") }
                    }
                }
            } ?: _uiState.update { it.copy(isUpdating = false, updateError = "固件下载地址无效") }
        }
    }

    /**
     * Device details come from MTDManager first, then the common state; if both are null the state
     * stays at its defaults.
     */
    private suspend fun setupMTDOTA() {
        val deviceInfo = (
            MTDManager.deviceInfoState.value
                ?: CommonBluetoothManager.deviceInfoState.value
        ) ?: return
        val deviceImage = DeviceResourceManager.getDeviceImage(deviceInfo)
        try {
            val firmware = MTDManager.readOTAFirmwareInfo()
            // With no advertisement the method returns after reading the firmware, leaving the
            // state unchanged.
            val advertisement = MTDManager.advertisement ?: return
            // IDs are sent as zero-padded lowercase hex, for example a vendorID of 26 becomes
            // "001a".
            val vid = "%04x".format(advertisement.vendorID)
            val pid = "%04x".format(advertisement.productID)
            val response = apiService.checkDeviceFirmwareUpdate(vid, pid, firmware.versionString)
            // A null body leaves firmwareInfo null, so hasUpdate below evaluates to false.
            firmwareInfo = response.body()
            _uiState.value = DeviceOTAUIState(
                name = deviceInfo.name,
                version = firmware.versionString,
                hasUpdate = firmwareInfo?.hasUpdate == true,
                releaseNote = "",
                deviceImageId = deviceImage.front
            )
        } catch (throwable: Throwable) {
            Log.e("MTDOTA", "读取固件信息失败", throwable)
            // On failure the version falls back to the device state's version, or the fixed
            // unknown-version text if that is blank, and the exception message is surfaced as
            // updateError.
            _uiState.value = DeviceOTAUIState(
                name = deviceInfo.name,
                version = deviceInfo.version.takeIf { it.isNotBlank() } ?: "未知版本",
                hasUpdate = false,
                releaseNote = "",
                deviceImageId = deviceImage.front,
                updateError = throwable.message
            )
        }
    }

    private suspend fun startMTDOTAUpdate() {
        val url = firmwareInfo?.downloadUrl
        // Blank is rejected as well as null, unlike the BLE path, which only checks for null.
        if (url.isNullOrBlank()) {
            _uiState.update { it.copy(isUpdating = false, updateError = "固件下载地址无效") }
            return
        }
        // Download, parse and flashing share one runCatching, so a failure in any of them ends in
        // onFailure.
        runCatching {
            val firmwareBytes = downloadFile(url)
            val image = MTDOTAFirmwareImage.parse(firmwareBytes)
            // Progress is clamped, so a reported 1.2 shows as 1.0 and a negative value as 0.
            MTDManager.updateFirmware(image) { progress ->
                _uiState.update { it.copy(updateProgress = progress.coerceIn(0f, 1f)) }
            }
        }.onSuccess {
            // Progress is forced to 1 in case the last callback reported less.
            _uiState.update { it.copy(isUpdating = false, updateSuccess = true, updateProgress = 1f) }
        }.onFailure { throwable ->
            Log.e("MTDOTA", "升级失败", throwable)
            _uiState.update {
                it.copy(
                    isUpdating = false,
                    updateError = throwable.message ?: "MTD OTA 升级失败"
                )
            }
        }
    }

    /**
     * Reads the whole response into memory on the IO dispatcher; exceptions reach the caller,
     * which here is runCatching.
     */
    private suspend fun downloadFile(urlString: String): ByteArray {
        return withContext(Dispatchers.IO) {
            URL(urlString).openConnection().apply { connect() }.getInputStream().buffered().use { input ->
                input.readBytes()
            }
        }
    }


    /**
     * Callback variant used by the BLE path: the callback receives the bytes, or null on any
     * exception, always from the IO dispatcher.
     */
    private fun downloadFileInBackground(
        urlString: String, callback: (ByteArray?) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection()
                connection.connect()

                val output = ByteArrayOutputStream()
                // Copies in 1024-byte chunks until read returns -1, so a 2500-byte file takes
                // three reads of 1024, 1024 and 452 bytes.
                BufferedInputStream(url.openStream()).use { input ->
                    val data = ByteArray(1024)
                    var count: Int
                    while (input.read(data, 0, 1024).also { count = it } != -1) {
                        output.write(data, 0, count)
                    }

                    output.flush()
                    output.close()
                }

                // Pass the bytes back via the lambda callback
                callback(output.toByteArray())

            } catch (e: Exception) {
                e.printStackTrace()
                // Pass null so the caller knows the download failed
                callback(null)
            }
        }
    }

    /**
     * Nothing starts unless the manager reports ready; a null manager is skipped the same way.
     */
    override fun onOtaReady() {
        viewModelScope.launch {
            if (otaManager?.isReadyToUpdate == true) {
                otaManager?.startOTA()
            }
        }
    }

    /**
     * The start, stop, pause, continue, single-finish, TWS, version and channel callbacks only
     * log. State changes only through onOtaProgress, onOtaAllFinish and onOtaError.
     */
    override fun onOtaStart() {
        Log.i("OTA", "onOtaStart")
    }

    /**
     * The library's percentage becomes a fraction, for example 45 becomes 0.45.
     */
    override fun onOtaProgress(p0: Int) {
        Log.i("OTA", "onOtaProgress: $p0")
        viewModelScope.launch {
            _uiState.update {
                it.copy(updateProgress = p0.toFloat() / 100.0f)
            }
        }
    }

    override fun onOtaStop() {
        Log.i("OTA", "onOtaStop")
    }

    override fun onOtaOneFinish() {
        Log.i("OTA", "onOtaOneFinish")
    }

    /**
     * Marks success first, then disconnects the device.
     */
    override fun onOtaAllFinish() {
        Log.i("OTA", "onOtaAllFinish")
        viewModelScope.launch {
            _uiState.update {
                it.copy(isUpdating = false, updateSuccess = true)
            }

            BleManager.disconnectDevice()
        }
    }

    override fun onOtaPause() {
        Log.i("OTA", "onOtaPause")
    }

    override fun onOtaContinue() {
        Log.i("OTA", "onOtaContinue")
    }

    /**
     * The error's string form is shown to the user directly as updateError.
     */
    override fun onOtaError(p0: OtaError) {
        Log.i("OTA", "onOtaError: $p0")
        viewModelScope.launch {
            _uiState.update {
                it.copy(isUpdating = false, updateError = p0.toString())
            }
        }
    }

    override fun onTWSDisconnected() {
        Log.i("OTA", "onTWSDisconnected")
    }

    override fun onReceiveVersion(p0: Int) {
        Log.i("OTA", "onReceiveVersion: $p0")
    }

    override fun onReceiveIsTWS(p0: Boolean) {
        Log.i("OTA", "onReceiveIsTWS: $p0")
    }

    override fun onReceiveTWSConnected(p0: Boolean) {
        Log.i("OTA", "onReceiveTWSConnected: $p0")
    }

    override fun onReceiveChannel(p0: Boolean) {
        Log.i("OTA", "onReceiveChannel: $p0")
    }
}
