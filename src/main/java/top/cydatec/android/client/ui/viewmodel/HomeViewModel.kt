/*
 * Drives the home screen by merging three long-lived collectors (device info, and two battery
 * sources) and several user actions into one MutableStateFlow of HomeUIState. Each device-info
 * emission recomputes the display device, connection flag, OTA entrance and firmware badge, and
 * then decides two things from it: whether the JOYMI_V2 mode session changed, and whether a
 * firmware check is due. The fields modeJob, modeSession and lastFirmwareCheckKey carry that
 * decision state between emissions, and the mode actions and network callbacks compare against
 * them to drop stale work. loadLastConnectDevice needs a Context and only fills display fields
 * from a cached record; it never changes the connection state.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.PreferencesManager
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.JoyMiDeviceCapabilities
import top.cydatec.android.client.data.model.JoyMiRetroMini2Product
import top.cydatec.android.client.data.repositories.ProductRepository
import top.cydatec.android.client.data.service.ApiService
import top.cydatec.android.client.data.service.RetrofitInstance
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.utils.WechatManager

/**
 * 首页 ViewModel
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private var repository: ProductRepository
) : ViewModel() {
    /**
     * Every writer goes through update with copy, so concurrent collectors each apply their change
     * to the latest snapshot rather than overwriting one another.
     */
    private val _uiState = MutableStateFlow(HomeUIState())

    val uiState: StateFlow<HomeUIState> = _uiState.asStateFlow()

    private val apiService: ApiService = RetrofitInstance.api

    /**
     * The single in-flight mode read or mode switch; refreshJoyMiV2Mode and switchJoyMiV2Mode both
     * check it so only one mode operation runs at a time.
     */
    private var modeJob: Job? = null

    /**
     * The VID, PID and style of the connected JOYMI_V2 device, or null when there is no such
     * connected device; mode operations are refused while it is null.
     */
    private var modeSession: List<String?>? = null

    // 以 VID-PID-版本号为键，设备身份或版本变化时重新检查。
    private var lastFirmwareCheckKey: String? = null

    init {
        // 订阅设备连接状态变化
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime; each emission is handled fully, including the
            // possible join below, before the next one is processed.
            CommonBluetoothManager.deviceInfoState.collect { deviceInfo ->
                val isConnected = homeDeviceIsConnected(
                    connectedDevice = deviceInfo,
                    transportIsConnected = CommonBluetoothManager.isConnected
                )
                // The selected device record is read at emission time and used only to override
                // the displayed name when it matches a connected JOYMI_V2 device.
                val repositorySnapshot = CommonBluetoothManager.currentConnectedDevice
                val homeDeviceInfo = homeDisplayDeviceInfo(deviceInfo, repositorySnapshot)
                val showJoyMiOTAEntrance = shouldShowJoyMiOTAEntrance(homeDeviceInfo)
                // platform falls back to the previous value when deviceInfo is null, so the last
                // known platform stays visible after a disconnect; the badge is kept unless
                // shouldClearFirmwareBadge says to drop it.
                _uiState.update { state ->
                    state.copy(
                        currentDevice = homeDeviceInfo,
                        deviceImage = DeviceResourceManager.getDeviceImage(homeDeviceInfo).front,
                        isConnected = isConnected,
                        platform = deviceInfo?.platform ?: state.platform,
                        showJoyMiOTAEntrance = showJoyMiOTAEntrance,
                        hasFirmwareUpdate = if (shouldClearFirmwareBadge(deviceInfo, isConnected, showJoyMiOTAEntrance)) false else state.hasFirmwareUpdate
                    )
                }

                // JoyMi v2 模式通过应用协议读取；仅当已连接 JoyMi v2 设备的 VID/PID/样式变化时重新读取。
                val modeSourceIdentity = joyMiV2ModeSession(deviceInfo, isConnected)
                // Both sides are null for any device that is not a connected JOYMI_V2 device, so
                // moving between two such devices does not reset the mode state; a switch from
                // null to a triple, or between triples, does.
                if (modeSourceIdentity != modeSession) {
                    modeJob?.cancel()
                    // join() suspends this collector until the old job has finished, including its
                    // finally block. Without it, that block could set isModeBusy =
                    // false after the reset below, or a late read from the old device could write
                    // its mode into the new state.
                    modeJob?.join()
                    modeJob = null
                    modeSession = modeSourceIdentity

                    // 清除旧设备的模式和 busy 状态，避免跨设备的状态泄露出来
                    _uiState.update {
                        it.copy(
                            isModeBusy = false,
                            modeError = false,
                            joyMiV2Mode = null
                        )
                    }

                    // Starts a fresh read for the new session; when modeSession became null it
                    // returns at once and nothing is launched.
                    refreshJoyMiV2Mode()
                }

                // The firmware key is reset on disconnect so that reconnecting the same device
                // with the same version checks again.
                if (isConnected) {
                    checkFirmwareUpdateIfNeeded(deviceInfo)
                } else {
                    lastFirmwareCheckKey = null
                }
            }
        }

        // 订阅 JoyMi 电量
        viewModelScope.launch {
            // JoyMi battery values are applied without checking which device is current, unlike
            // the MTD collector below.
            JoyMiManager.batteryLevelState.collect { battery ->
                _uiState.update { it.copy(batteryLevel = battery) }
            }
        }

        // MTD 电量独立订阅，只接受当前设备就是 MTD 时的值。
        viewModelScope.launch {
            // The platform string of the current connected device is parsed on every emission, so
            // a value that arrives after the device changed away from MTD is dropped.
            MTDManager.batteryLevelState.collect { battery ->
                if (DevicePlatform.fromString(CommonBluetoothManager.currentConnectedDevice?.platform) == DevicePlatform.MTD) {
                    _uiState.update { it.copy(batteryLevel = battery) }
                }
            }
        }
    }

    /**
     * Returns the identity list used as the mode session key, for example listOf(vid, pid, style)
     * for a connected JOYMI_V2 device and null otherwise.
     */
    private fun joyMiV2ModeSession(deviceInfo: DeviceInfo?, isConnected: Boolean): List<String?>? =
        if (deviceInfo == null || !isConnected || deviceInfo.platform != DevicePlatform.JOYMI_V2) {
            null
        } else {
            listOf(deviceInfo.vid, deviceInfo.pid, deviceInfo.style)
        }

    /**
     * Returns the running job, a new job, or null when there is no JOYMI_V2 session; callers can
     * join the result to wait for the read.
     */
    fun refreshJoyMiV2Mode(): Job? {
        if (modeSession == null) return null

        // An active mode read or switch is returned as it is instead of starting a second
        // concurrent protocol exchange.
        modeJob?.takeIf { it.isActive }?.let { return it }
        return viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isModeBusy = true,
                    modeError = false
                )
            }

            try {
                val mode = JoyMiV2Repository.getMode()
                _uiState.update {
                    // A null read keeps the previously shown mode but sets modeError, so the UI
                    // keeps the last known value and marks it as unconfirmed.
                    it.copy(
                        joyMiV2Mode = mode ?: it.joyMiV2Mode,
                        modeError = mode == null
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that the join in the device collector completes
                // normally and the generic handler below does not report it as a mode error.
                throw exception
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to refresh JoyMi v2 mode", exception)
                _uiState.update {
                    it.copy(
                        modeError = true
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike, so isModeBusy never stays true
                // after the job ends.
                _uiState.update {
                    it.copy(
                        isModeBusy = false
                    )
                }
            }
        }.also { modeJob = it }
    }

    /**
     * Ignores the request when the mode is locked by the physical switch, when there is no
     * session, when another mode job is active, when the mode is unsupported, or when it is
     * already the current mode.
     */
    fun switchJoyMiV2Mode(mode: Int) {
        if (_uiState.value.isJoyMiV2ModeSwitchLocked || modeSession == null) return
        if (modeJob?.isActive == true) return
        if (mode !in _uiState.value.supportedJoyMiV2Modes || mode == _uiState.value.joyMiV2Mode) return

        modeJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isModeBusy = true,
                    modeError = false
                )
            }
            try {
                // A false result from setMode marks an error and leaves the shown mode untouched;
                // the finally block still clears isModeBusy.
                if (!JoyMiV2Repository.setMode(mode)) {
                    _uiState.update {
                        it.copy(
                            modeError = true
                        )
                    }
                    return@launch
                }

                // The shown mode is cleared before the confirming read, so the old mode is not
                // displayed while the device's real state is unknown.
                _uiState.update {
                    it.copy(
                        joyMiV2Mode = null
                    )
                }
                val confirmedMode = JoyMiV2Repository.getMode()
                // An error is flagged when the read fails or when the device reports a mode other
                // than the requested one; for example, asking for 2 and reading back 1 shows 1
                // with modeError true.
                _uiState.update {
                    it.copy(
                        joyMiV2Mode = confirmedMode,
                        modeError = confirmedMode == null || confirmedMode != mode
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to switch JoyMi v2 mode", exception)
                _uiState.update {
                    it.copy(
                        modeError = true
                    )
                }
            } finally {
                _uiState.update {
                    it.copy(
                        isModeBusy = false
                    )
                }
            }
        }
    }

    /**
     * Determines whether the app uses simplified Chinese.
     *
     * Chinese with the Hans script, no script, or the CN region counts as
     * simplified Chinese.
     */
    private fun isSimplifiedChinese(context: Context): Boolean {
        // Only the first locale of the configuration is checked.
        val locale = context.resources.configuration.locales[0]
        val isChinese = locale.language.equals("zh", ignoreCase = true)
        val isHans = locale.script.equals("Hans", ignoreCase = true)
        val isCnRegion = locale.country.equals("CN", ignoreCase = true)

        // Worked examples: zh-Hans-HK and zh-CN give true, en-US gives false because the language
        // is not zh, and zh-Hant-TW gives false because it has a script other than Hans and the
        // region is not CN.
        return isChinese && (isHans || locale.script.isNullOrEmpty() || isCnRegion)
    }

    /**
     * Updates the WeChat customer service entry flags.
     */
    private fun updateCustomerServiceState(context: Context) {
        val isSimplifiedChinese = isSimplifiedChinese(context)
        val isWeChatInstalled = WechatManager.isWXAppInstalled()
        _uiState.update { it.copy(
            isWechatInstalled = isWeChatInstalled,
            isSimplifiedChinese = isSimplifiedChinese,
            showCustomerService = !isSimplifiedChinese ||
                isWeChatInstalled
        ) }
    }

    /**
     * 检查 App 版本
     */
    fun checkAppVersion() {
        // Each call launches an independent request; repeated calls are not deduplicated.
        viewModelScope.launch {
            try {
                // isVersionChecked becomes true only on a successful response with a body, or
                // on an IOException. An unsuccessful response or an empty body leaves it
                // unchanged.
                val response = apiService.getAppVersionInfo("android")
                if (response.isSuccessful) {
                    response.body()?.let { appVersionInfo ->
                        // 显示 App 更新提示
                        _uiState.update {
                            it.copy(
                                appVersionInfo = appVersionInfo,
                                isVersionChecked = true
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                // 网络异常
                Log.w(TAG, "Failed to check app version", e)
                _uiState.update {
                    it.copy(isVersionChecked = true)
                }
            }
        }
    }

    /**
     * 关闭 App 更新提示
     */
    fun closeAppUpdateAlert() {
        // Only the dialog data is cleared; isVersionChecked keeps its value, so the check is not
        // marked as pending again.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    appVersionInfo = null
                )
            }
        }
    }

    /** 清除固件更新提示。 */
    private fun clearFirmwareBadge() {
        _uiState.update { it.copy(hasFirmwareUpdate = false) }
    }

    /** 仅支持 OTA 的 JoyMi / JoyMi v2 设备显示 OTA 入口。 */
    private fun shouldShowJoyMiOTAEntrance(deviceInfo: DeviceInfo?): Boolean {
        // Every platform other than JOYMI and JOYMI_V2 gets no entrance.
        if (deviceInfo == null ||
            (deviceInfo.platform != DevicePlatform.JOYMI &&
                deviceInfo.platform != DevicePlatform.JOYMI_V2)
        ) return false
        // For JOYMI_V2 the entrance depends only on one fixed VID/PID pair, compared
        // case-insensitively; the firmware version is not considered.
        if (deviceInfo.platform == DevicePlatform.JOYMI_V2) {
            return deviceInfo.vid.equals("1000", true) &&
                deviceInfo.pid.equals("8952", true)
        }
        // This fixed JOYMI pair always gets the entrance, whatever its firmware version.
        if (deviceInfo.vid.equals("1000", true) &&
            deviceInfo.pid.equals("2001", true)
        ) return true
        // Any other JOYMI device is decided by its VID, PID and parsed firmware version.
        return JoyMiDeviceCapabilities.supportsOTAUpgradeEntrance(
            deviceInfo.vid,
            deviceInfo.pid,
            JoyMiManager.parseFirmwareVersion(deviceInfo.version)
        )
    }

    /** 未连接，或 JoyMi 设备不显示 OTA 入口时清除固件提示。 */
    private fun shouldClearFirmwareBadge(
        deviceInfo: DeviceInfo?,
        isConnected: Boolean,
        showJoyMiOTAEntrance: Boolean
    ): Boolean = !isConnected || (
        (deviceInfo?.platform == DevicePlatform.JOYMI ||
            deviceInfo?.platform == DevicePlatform.JOYMI_V2) &&
            !showJoyMiOTAEntrance
    )

    /** 设备身份或固件版本变化时检查固件更新。 */
    private fun checkFirmwareUpdateIfNeeded(deviceInfo: DeviceInfo?) {
        // This uses the device object's own connected flag, which the caller has already combined
        // with the transport state.
        if (deviceInfo == null || !deviceInfo.isConnected) return
        // JoyMi devices without an OTA entrance never query the server; the key is reset so that a
        // later version with an entrance triggers a fresh check.
        if (
            (deviceInfo.platform == DevicePlatform.JOYMI ||
                deviceInfo.platform == DevicePlatform.JOYMI_V2) &&
                !shouldShowJoyMiOTAEntrance(deviceInfo)
        ) {
            lastFirmwareCheckKey = null
            clearFirmwareBadge()
            return
        }
        val version = deviceInfo.version

        if (deviceInfo.platform == DevicePlatform.MTD) {
            // MTD checks are skipped until an advertisement is available and the version is known;
            // the key is not updated, so a later emission retries.
            val advertisement = MTDManager.getAdvertisement() ?: return
            if (version.isBlank()) return

            // MTD 使用当前广播携带的 VID/PID。
            val vid = "%04x".format(advertisement.vendorID)
            val pid = "%04x".format(advertisement.productID)
            val checkKey = "$vid-$pid-$version"
            // The same device and version already checked means no new request, so repeated state
            // emissions do not flood the server.
            if (checkKey == lastFirmwareCheckKey) return
            // The key is stored before launching, so a response is applied only if no newer key
            // replaced it in the meantime.
            lastFirmwareCheckKey = checkKey
            // The old badge is cleared right away so a previous device's result is not shown while
            // the new check is in flight.
            clearFirmwareBadge()

            viewModelScope.launch {
                runCatching {
                    apiService.checkDeviceFirmwareUpdate(vid, pid, version)
                }.onSuccess { response ->
                    if (checkKey != lastFirmwareCheckKey || !response.isSuccessful) return@onSuccess
                    // A missing body is treated as no update, so the badge stays cleared.
                    val hasUpdate = response.body()?.hasUpdate == true
                    _uiState.update { it.copy(hasFirmwareUpdate = hasUpdate) }
                }.onFailure { error ->
                    Log.e(TAG, "Failed to check MTD firmware update", error)
                }
            }
            return
        }

        // The JoyMi and other platform path needs a non-blank VID, PID and version; without them
        // nothing is checked and the key is not changed.
        if (deviceInfo.vid.isBlank() || deviceInfo.pid.isBlank() || version.isBlank()) return

        // Some products map to a different PID for firmware lookup; when firmwarePid returns null
        // the device's own PID is used.
        val checkedPid = JoyMiRetroMini2Product.firmwarePid(
            deviceInfo.vid,
            deviceInfo.pid,
            version
        ) ?: deviceInfo.pid
        // The key uses the PID sent to the server, so a change in the mapped PID also triggers a
        // new check.
        val checkKey = "${deviceInfo.vid}-$checkedPid-$version"
        if (checkKey == lastFirmwareCheckKey) return
        lastFirmwareCheckKey = checkKey
        clearFirmwareBadge()

        viewModelScope.launch {
            runCatching {
                apiService.checkDeviceFirmwareUpdate(deviceInfo.vid, checkedPid, version)
            }.onSuccess { response ->
                if (checkKey != lastFirmwareCheckKey || !response.isSuccessful) return@onSuccess
                // Unlike the MTD path, a missing body leaves the badge as it is, which is cleared
                // from just before the request.
                response.body()?.let { firmwareInfo ->
                    _uiState.update { it.copy(hasFirmwareUpdate = firmwareInfo.hasUpdate) }
                }
            }.onFailure { error ->
                Log.e(TAG, "Failed to check firmware update", error)
            }
        }
    }

    /**
     * 加载最后连接的设备
     */
    fun loadLastConnectDevice(context: Context) {
        val preferencesManager = PreferencesManager(context)
        // Reads the cached JSON under a fixed key; a null preferences object or a missing entry
        // leaves oldDevice null and skips the display update.
        val lastDeviceJson = preferencesManager.preferences?.getString("LastConnectDevice", null)
        val oldDevice = lastDeviceJson?.let {
            // The nullable serializer lets a stored JSON null decode to null instead of failing.
            preferencesManager.json.decodeFromString(Device.serializer().nullable, it)
        }
        Log.i(TAG, "loadLastConnectDevice: $oldDevice")

        // 同步判断微信入口显示。
        updateCustomerServiceState(context)

        if (oldDevice != null) {
            // Inject runtime localization into the historical cache object.
            // Missing runtime data keeps the original cached product name.
            val localizedDevice = repository.getProduct(
                oldDevice.pid,
                oldDevice.vid,
                oldDevice.style
            )?.let { product -> mergeLocalizedDevice(product, oldDevice) }
                ?: run {
                    // Fallback when no full product is known: only the name is localized, and when
                    // there is no name either the cached record is kept as it is.
                    repository.getProductName(
                        oldDevice.pid,
                        oldDevice.vid,
                        oldDevice.style
                    )?.let { localizedName ->
                        oldDevice.copy(name = localizedName)
                    } ?: oldDevice
                }

            // The localized record is written back, so the cache holds the current language's data
            // for later reads.
            val newJson = preferencesManager.json.encodeToString(Device.serializer(), localizedDevice)
            preferencesManager.preferences?.edit()?.apply {
                putString("LastConnectDevice", newJson)
                apply()
            }

            // 更新 currentDevice 以显示图片
            val newDeviceInfo = DeviceInfo(
                name = localizedDevice.name,
                vid = localizedDevice.vid ?: "",
                pid = localizedDevice.pid ?: "",
                style = localizedDevice.style ?: "",
                platform = DevicePlatform.fromString(localizedDevice.platform),
                joyconSide = localizedDevice.joyconSide
            ).let { bootstrapInfo ->
                uiState.value.currentDevice
                    ?.copy(
                        name = bootstrapInfo.name,
                        vid = bootstrapInfo.vid,
                        pid = bootstrapInfo.pid,
                        style = bootstrapInfo.style,
                        platform = bootstrapInfo.platform,
                        joyconSide = bootstrapInfo.joyconSide
                    )
                    ?: bootstrapInfo
            }
            // 缓存记录只用于展示，不改变连接状态。
            viewModelScope.launch {
                // Launched instead of applied inline; the identity values were computed
                // synchronously, so only the state write is deferred.
                val isJoyMiUpgradeSupported = shouldShowJoyMiOTAEntrance(newDeviceInfo)
                // When a current device exists, its connection fields are kept and only the
                // identity fields come from the cache, so a live connection is not marked as
                // disconnected.
                _uiState.update { state ->
                    state.copy(
                        currentDevice = newDeviceInfo,
                        deviceImage = DeviceResourceManager.getDeviceImage(newDeviceInfo).front,
                        platform = DevicePlatform.fromString(localizedDevice.platform),
                        showJoyMiOTAEntrance = isJoyMiUpgradeSupported,
                        hasFirmwareUpdate = if (shouldClearFirmwareBadge(
                                newDeviceInfo,
                                newDeviceInfo.isConnected,
                                isJoyMiUpgradeSupported
                            )
                        ) {
                            // Badge cleared because shouldClearFirmwareBadge returned true, for
                            // example when the device is not connected or is a JoyMi device
                            // without an OTA entrance.
                            false
                        } else {
                            // Otherwise the badge from an earlier firmware check stays as it is.
                            state.hasFirmwareUpdate
                        }
                    )
                }
            }
        }

    }

    companion object {
        const val TAG = "HomeViewModel"
    }
}

// For a JoyMi V2 device matching the selected one, show the selected device's name.
fun homeDisplayDeviceInfo(
    connectedDevice: DeviceInfo?,
    selectedDevice: Device?
): DeviceInfo? {
    // Returns the connected device unchanged unless it is a JOYMI_V2 device whose VID and PID both
    // equal the selected record's; style is not compared.
    if (
        connectedDevice?.platform != DevicePlatform.JOYMI_V2 ||
        selectedDevice == null ||
        connectedDevice.vid != selectedDevice.vid ||
        connectedDevice.pid != selectedDevice.pid
    ) {
        return connectedDevice
    }
    // Only the name is replaced; every other field, including the connection state, comes from the
    // connected device.
    return connectedDevice.copy(name = selectedDevice.name)
}

/**
 * Worked cases: transport down gives false for every device; transport up gives true for other
 * platforms and for a null device, while a JOYMI_V2 device also needs its own isConnected flag to
 * be true.
 */
fun homeDeviceIsConnected(
    connectedDevice: DeviceInfo?,
    transportIsConnected: Boolean
): Boolean =
    transportIsConnected &&
        (
            connectedDevice?.platform != DevicePlatform.JOYMI_V2 ||
                connectedDevice.isConnected
            )

/**
 * The runtime product supplies the name and the remaining fields. The cache always keeps guid,
 * uuid and joyconSide, and keeps its style, platform and replacePids unless they are null, in
 * which case the product's values fill them.
 */
fun mergeLocalizedDevice(
    localizedDevice: Device,
    persistedDevice: Device
): Device =
    localizedDevice.copy(
        guid = persistedDevice.guid,
        uuid = persistedDevice.uuid,
        style = persistedDevice.style ?: localizedDevice.style,
        platform = persistedDevice.platform ?: localizedDevice.platform,
        replacePids = persistedDevice.replacePids ?: localizedDevice.replacePids,
        joyconSide = persistedDevice.joyconSide
    )
