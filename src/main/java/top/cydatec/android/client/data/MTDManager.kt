/*
 * Drives one connection at a time to an MTD controller over Bluetooth LE. scanAndConnectDevice
 * starts a scan and a timeout, and handleScanResult opens GATT to the advertisement whose VID/PID
 * match the target. The GATT callback then negotiates the MTU, finds the vendor channel and
 * enables notifications; channelReady reads battery and firmware, and finishConnection publishes
 * DeviceInfo. Requests pass through requestMutex one at a time: each registers a
 * CompletableDeferred and writes a frame, and handleNotification completes it, queues surplus
 * replies or emits input reports. OTA frames share the mutex and write path but complete a
 * separate deferred, and closeGatt resets the shared state and fails any waiting request.
 */
package top.cydatec.android.client.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import top.cydatec.android.client.data.model.BatterLevel
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.JoyconSide

/**
 * MTD 手柄：扫描广播（MTDAdvertisement）、GATT 连接，并以 MTDProtocolCodec 帧收发请求与应答。
 */
@SuppressLint("MissingPermission")
object MTDManager {
    private const val TAG = "MTDManager"
    private const val CONNECT_TIMEOUT = 15_000L
    /**
     * Applies to each single reply, so a paged macro read may wait this long for every page.
     */
    private const val REQUEST_TIMEOUT = 3_000L
    /**
     * sendOTA waits this long for each OTA frame, against 3 s for command requests.
     */
    private const val OTA_REQUEST_TIMEOUT = 10_000L
    // 9 header bytes + 235 firmware bytes need an ATT payload of 244.
    private const val PREFERRED_MTU = 247
    /**
     * Services whose UUID ends with this are standard SIG services, and findChannel skips them.
     */
    private const val SIG_BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb"
    private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Main dispatcher with a SupervisorJob, so the timeout timer and the post-connect reads run on
     * the main thread, and one failing child does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serializes command exchanges and OTA frames, so only one request is on the wire and one
     * deferred is pending at a time.
     */
    private val requestMutex = Mutex()
    /**
     * Held for a whole firmware update; updateFirmware uses tryLock, so a second update fails
     * instead of waiting.
     */
    private val otaMutex = Mutex()
    /**
     * Guards the isConnecting check-and-clear, pendingResponse and queuedReplies, which are
     * touched both from GATT callbacks and from coroutines.
     */
    private val lock = Any()

    private val _deviceInfoState = MutableStateFlow<DeviceInfo?>(null)
    val deviceInfoState: StateFlow<DeviceInfo?> = _deviceInfoState

    // 电量百分比，未读取时为 null
    private val _batteryLevelState = MutableStateFlow<Int?>(null)
    val batteryLevelState: StateFlow<Int?> = _batteryLevelState

    /**
     * Holds up to 64 input reports for slow collectors; tryEmit never suspends, so a report that
     * does not fit is dropped rather than blocking the notification callback.
     */
    private val _inputReports = MutableSharedFlow<MTDInputReport>(extraBufferCapacity = 64)
    val inputReports: SharedFlow<MTDInputReport> = _inputReports

    // 当前设备的广播（VID/PID）
    var advertisement: MTDAdvertisement? = null
        private set

    // null until the first vibration read; false once the device rejects it as unsupported.
    var supportsVibration: Boolean? = null
        private set

    // Last sleep time read or written, in minutes.
    var sleepTimeMinutes: Int = 10
        private set

    /**
     * True only after the channel is ready and the attempt has finished; during the post-connect
     * reads isConnecting is still true, so this stays false.
     */
    val isConnected: Boolean
        get() = bluetoothGatt != null && writeCharacteristic != null && !isConnecting

    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * ATT MTU, starting at the BLE default of 23, which leaves 20 bytes per write until
     * onMtuChanged raises it.
     */
    private var mtu = 23
    private var scanCallback: ScanCallback? = null
    private var bluetoothManager: BluetoothManager? = null
    private var appContext: Context? = null
    private var timerJob: Job? = null
    /**
     * Set while a scan or connection attempt runs; finishConnection and the timeout timer clear it
     * under lock, and only the one that sees it true carries on.
     */
    private var isConnecting = false
    private var targetDevice: Device? = null
    /**
     * targetDevice with the Joy-Con side resolved from the advertised name; finishConnection
     * prefers it over targetDevice.
     */
    private var connectedDevice: Device? = null
    /**
     * Filled by readOTAFirmwareInfo and emptied by closeGatt; finishConnection copies it into
     * DeviceInfo.
     */
    private var firmwareVersion = ""
    /**
     * Stored so that finishConnection, which scan, GATT and timer paths can all reach, reports to
     * the caller of the latest scanAndConnectDevice.
     */
    private var onScanFinished: () -> Unit = {}
    private var onScanFailed: (String) -> Unit = {}

    /**
     * Command whose replies are expected, passed to the codec when decoding notifications; null
     * between exchanges.
     */
    @Volatile
    private var awaitingCommand: MTDCommand? = null
    /**
     * Completed by handleNotification with the next reply, or exceptionally by failPending;
     * guarded by lock.
     */
    private var pendingResponse: CompletableDeferred<MTDResponseFrame>? = null
    // Replies of the awaited command that arrive before the next wait (e.g. further macro pages).
    private val queuedReplies = ArrayDeque<MTDResponseFrame>()
    /**
     * At most one OTA frame is outstanding, since sendOTA holds requestMutex; handleNotification
     * drops OTA replies while this is null.
     */
    @Volatile
    private var pendingOTAResponse: CompletableDeferred<MTDOTAResponse>? = null

    /**
     * Explicit getter under a distinct JVM name, because the property's own getter already has the
     * JVM signature getAdvertisement.
     */
    @JvmName("currentAdvertisement")
    fun getAdvertisement(): MTDAdvertisement? = advertisement

    // MARK: - 扫描与连接

    fun scanAndConnectDevice(
        context: Context,
        device: Device,
        isRetry: Boolean = false,
        scanFinished: () -> Unit = {},
        scanTimeout: () -> Unit = {},
        scanFailed: (String) -> Unit = {}
    ) {
        // A new attempt (the connecting screen opened again) replaces one still running.
        if (isConnecting) stopScan()
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Null when the adapter is missing or turned off; the attempt then fails at once and no
        // state is changed.
        val scanner = manager.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            scanFailed(MTDBluetoothException.BluetoothUnavailable.message.orEmpty())
            return
        }
        // Drops any previous connection before the new target is recorded, which also fails that
        // connection's waiting requests.
        closeGatt()
        bluetoothManager = manager
        appContext = context.applicationContext
        targetDevice = device
        onScanFinished = scanFinished
        onScanFailed = scanFailed
        // Set before the timer and the scan start, so handleScanResult accepts results and the
        // timer's check-and-clear can see the attempt.
        isConnecting = true
        // A retry keeps the first timer, so the limit covers every retry together.
        if (!isRetry || timerJob?.isActive != true) {
            timerJob?.cancel()
            // Example: a first call at 0 s and a retry at 5 s share this timer, so the attempt
            // ends at 15 s unless finishConnection runs first.
            timerJob = scope.launch {
                delay(CONNECT_TIMEOUT)
                // Reads and clears isConnecting in one step; if finishConnection already cleared
                // it, the timer does nothing, so success and timeout never both report.
                if (!synchronized(lock) { isConnecting.also { isConnecting = false } }) return@launch
                stopScan()
                // Also tears down a GATT connection that handleScanResult opened but that never
                // became ready.
                closeGatt()
                scanTimeout()
            }
        }
        val callback = MTDScanCallback()
        scanCallback = callback
        // Unfiltered scan; MTDScanCallback hands each result to handleScanResult, which does the
        // matching.
        scanner.startScan(callback)
    }

    /**
     * Connects to the first advertisement whose VID/PID (hex strings in the catalogue) match the
     * target device; a PID listed in replacePids matches as well.
     */
    fun handleScanResult(result: ScanResult) {
        val device = targetDevice ?: return
        // Once connectGatt has set bluetoothGatt, further results from the scan are ignored.
        if (!isConnecting || bluetoothGatt != null) return
        val data = result.scanRecord?.manufacturerSpecificData ?: return
        // Takes the first manufacturer entry that MTDAdvertisement.parse accepts; entries that
        // throw are skipped.
        val parsed = (0 until data.size()).firstNotNullOfOrNull { index ->
            runCatching { MTDAdvertisement.parse(data.keyAt(index), data.valueAt(index)) }.getOrNull()
        } ?: return
        // Catalogue IDs are hex strings: a pid of "0a1b" parses to 0x0A1B and must equal
        // productID; a null or non-hex pid never matches.
        val pidMatches = device.pid?.toIntOrNull(16) == parsed.productID ||
            device.replacePids?.any { it.toIntOrNull(16) == parsed.productID } == true
        // A null or non-hex vid also rejects the result.
        if (device.vid?.toIntOrNull(16) != parsed.vendorID || !pidMatches) return
        // Stopped before connecting, so no second device gets picked.
        stopScan()
        advertisement = parsed
        // The advertised name, or else the device's cached name, decides the Joy-Con side.
        val name = result.scanRecord?.deviceName ?: result.device.name
        connectedDevice = device.withResolvedJoyconSide(JoyconSide.fromBluetoothName(name))
        Log.i(TAG, "Connecting to ${result.device.address} (${"%04x".format(parsed.vendorID)}/${"%04x".format(parsed.productID)})")
        // Stored at once, because every GATT callback compares its gatt against this field and
        // ignores any other.
        bluetoothGatt = result.device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Ends a connection attempt: publishes the device on success, otherwise drops the GATT and
     * reports the message. Does nothing when no attempt is running.
     */
    fun finishConnection(success: Boolean, message: String) {
        // Check-and-clear under lock, so only the first of success, failure or timeout proceeds.
        if (!synchronized(lock) { isConnecting.also { isConnecting = false } }) return
        timerJob?.cancel()
        stopScan()
        if (!success) {
            Log.e(TAG, message)
            closeGatt()
            onScanFailed(message)
            return
        }
        // Catalogue values win; the advertisement fills in VID/PID only where they are missing, as
        // four lowercase hex digits, so 0x57E gives "057e".
        val device = connectedDevice ?: targetDevice
        val current = advertisement
        // Battery and version come from the reads in channelReady; if those failed, the level is
        // LEVEL_EMPTY and the version is empty.
        _deviceInfoState.value = DeviceInfo(
            name = device?.name.orEmpty(),
            vid = device?.vid ?: current?.let { "%04x".format(it.vendorID) }.orEmpty(),
            pid = device?.pid ?: current?.let { "%04x".format(it.productID) }.orEmpty(),
            version = firmwareVersion,
            batteryLevel = _batteryLevelState.value?.toBatteryLevel() ?: BatterLevel.LEVEL_EMPTY,
            isConnected = true,
            isXboxLayout = device?.isXboxLayout ?: false,
            style = device?.style.orEmpty(),
            platform = DevicePlatform.MTD,
            joyconSide = device?.joyconSide,
        )
        // 保存最后连接的设备
        if (device != null) appContext?.let { PreferencesManager(it).saveData("LastConnectDevice", device) }
        // Runs last, after DeviceInfo and the preferences are updated.
        onScanFinished()
    }

    /**
     * Unlike handleDisconnection, this clears DeviceInfo entirely and calls none of the scan
     * callbacks.
     */
    fun disconnectDevice() {
        isConnecting = false
        timerJob?.cancel()
        stopScan()
        closeGatt()
        advertisement = null
        _deviceInfoState.value = null
        _batteryLevelState.value = null
    }

    private fun stopScan() {
        // Clearing scanCallback first turns repeat calls into no-ops; any exception from stopScan
        // is swallowed.
        val callback = scanCallback ?: return
        scanCallback = null
        runCatching { bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    private fun closeGatt() {
        val gatt = bluetoothGatt
        // Cleared first: disconnect() may call back into onConnectionStateChange at once.
        bluetoothGatt = null
        writeCharacteristic = null
        // Back to the default, so the next connection's write-size check starts from 23 until a
        // new MTU is negotiated.
        mtu = 23
        firmwareVersion = ""
        // Waiting requests fail with Disconnected now instead of running out their timeout.
        failPending(MTDBluetoothException.Disconnected)
        gatt?.disconnect()
        gatt?.close()
    }

    /**
     * A drop during the attempt becomes a failed connection; a drop after it keeps the device in
     * DeviceInfo, marked disconnected.
     */
    private fun handleDisconnection() {
        if (isConnecting) {
            finishConnection(false, MTDBluetoothException.ConnectionFailed.message.orEmpty())
            return
        }
        closeGatt()
        _deviceInfoState.value = _deviceInfoState.value?.copy(isConnected = false)
        _batteryLevelState.value = null
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks from a GATT that closeGatt already released are ignored, since
            // bluetoothGatt no longer points to it.
            if (gatt != bluetoothGatt) return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // The MTU is negotiated before discovery; if the request cannot start, discovery
                // goes ahead at 23.
                if (!gatt.requestMtu(PREFERRED_MTU)) gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Any non-success status also counts as a disconnection, even when the new state
                // reads connected.
                handleDisconnection()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (gatt != bluetoothGatt) return
            // A failed negotiation keeps the previous MTU, but discovery still proceeds.
            if (status == BluetoothGatt.GATT_SUCCESS) this@MTDManager.mtu = mtu
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (gatt != bluetoothGatt) return
            // A failed discovery is treated like a missing channel.
            val channel = if (status == BluetoothGatt.GATT_SUCCESS) findChannel(gatt) else null
            if (channel == null) {
                finishConnection(false, MTDBluetoothException.ChannelNotReady.message.orEmpty())
                return
            }
            val (write, notify) = channel
            // Enables local delivery; the CCCD write below asks the device itself to send
            // notifications.
            gatt.setCharacteristicNotification(notify, true)
            val descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            // With no CCCD, the channel is used as it is.
            if (descriptor == null) {
                channelReady(write)
                return
            }
            // Held until onDescriptorWrite confirms the CCCD write.
            pendingWriteCharacteristic = write
            val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // API 33 returns a status code and older APIs a boolean; in both cases the result only
            // says whether the write was queued.
            val started = if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
            if (!started) finishConnection(false, MTDBluetoothException.ChannelNotReady.message.orEmpty())
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (gatt != bluetoothGatt) return
            // Cleared before use, so a later descriptor callback finds null and takes the failure
            // path, which finishConnection ignores once the attempt is over.
            val write = pendingWriteCharacteristic
            pendingWriteCharacteristic = null
            if (status == BluetoothGatt.GATT_SUCCESS && write != null) {
                channelReady(write)
            } else {
                finishConnection(false, MTDBluetoothException.ChannelNotReady.message.orEmpty())
            }
        }

        // Used on API 33 and later, where the value is passed in directly.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handleNotification(value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older APIs deliver the value through the characteristic instead.
            @Suppress("DEPRECATION")
            characteristic.value?.let(::handleNotification)
        }
    }

    /**
     * Set only between the CCCD write and its callback.
     */
    private var pendingWriteCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * The MTD channel is the vendor service (not on the Bluetooth SIG base UUID) that holds a
     * writable and a notifying characteristic.
     */
    private fun findChannel(gatt: BluetoothGatt): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? =
        gatt.services
            .filterNot { it.uuid.toString().endsWith(SIG_BASE_UUID_SUFFIX, ignoreCase = true) }
            .firstNotNullOfOrNull { service ->
                val write = service.characteristics.firstOrNull {
                    // Either write property qualifies; write() later picks the write type from the
                    // same flags.
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                val notify = service.characteristics.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                // Services lacking either characteristic are skipped; the result is null if none
                // qualifies.
                if (write != null && notify != null) write to notify else null
            }

    /**
     * writeCharacteristic is set first, so the battery and firmware requests can be written while
     * isConnecting is still true.
     */
    private fun channelReady(write: BluetoothGattCharacteristic) {
        writeCharacteristic = write
        scope.launch {
            // Failures of these reads are swallowed, so the connection completes without them.
            finishConnectionCallBlock()
            finishConnection(true, "")
        }
    }

    // MARK: - 收发

    private val isRightJoycon: Boolean?
        get() = connectedDevice?.takeIf { it.isJoycon }?.joyconSide?.let { it == JoyconSide.RIGHT }

    // 宏绑定在背键：右 Joy-Con 用 RIGHT_SETTING，其余用 LEFT_SETTING。
    private val macroTargetKey: Int
        get() = if (isRightJoycon == true) MTDButton.RIGHT_SETTING.rawValue else MTDButton.LEFT_SETTING.rawValue

    private fun handleNotification(value: ByteArray) {
        // OTA replies carry 0x8A at offset 3, command frames 0x8B.
        if (value.size > 3 && value.u(3) == 0x8A) {
            // An OTA reply that arrives with no frame waiting is dropped.
            val deferred = pendingOTAResponse ?: return
            // A frame that fails to parse fails the pending OTA request with the parse error.
            runCatching { MTDOTAResponse.parse(value) }
                .onSuccess { deferred.complete(it) }
                .onFailure { deferred.completeExceptionally(it) }
            return
        }
        val notification = try {
            // A decoding error drops the frame with a warning; it does not fail the waiting
            // request, which is left to its timeout or to a later reply.
            MTDProtocolCodec.notification(value, awaitingCommand, isRightJoycon)
        } catch (e: MTDProtocolException) {
            Log.w(TAG, "Dropped notification: ${e.message}")
            return
        }
        when (notification) {
            is MTDNotification.Input -> _inputReports.tryEmit(notification.report)
            is MTDNotification.Reply -> synchronized(lock) {
                val deferred = pendingResponse
                // If no deferred is waiting, or it is already completed, the reply is queued so
                // the next awaitResponse takes it first.
                if (deferred != null && !deferred.isCompleted) deferred.complete(notification.response)
                else queuedReplies.addLast(notification.response)
            }
            MTDNotification.Unrelated -> Unit
        }
    }

    /**
     * Throws instead of returning a status, so the request that called it fails.
     */
    private fun write(packet: ByteArray) {
        val gatt = bluetoothGatt ?: throw MTDBluetoothException.Disconnected
        val characteristic = writeCharacteristic ?: throw MTDBluetoothException.ChannelNotReady
        // Example: at MTU 23 the limit is 20 bytes and at 247 it is 244; a longer packet throws
        // before anything is sent.
        if (packet.size > mtu - 3) throw MTDBluetoothException.WriteValueTooLong(packet.size, mtu - 3)
        // Write-without-response is used whenever the characteristic offers it.
        val writeType = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val written = if (Build.VERSION.SDK_INT >= 33) {
            gatt.writeCharacteristic(characteristic, packet, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            characteristic.value = packet
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
        // The stack did not accept the write; this is reported as ConnectionFailed.
        if (!written) throw MTDBluetoothException.ConnectionFailed
    }

    private fun failPending(error: Throwable) {
        synchronized(lock) { pendingResponse?.completeExceptionally(error) }
        // The OTA deferred is volatile and not under lock; completing an already completed
        // deferred has no effect.
        pendingOTAResponse?.completeExceptionally(error)
    }

    /**
     * Waits for the next reply to [command], taking one that already arrived first; [packet] is
     * written after the wait is registered, so a reply cannot slip past it.
     */
    private suspend fun awaitResponse(command: MTDCommand, packet: ByteArray?): MTDResponseFrame {
        val deferred = CompletableDeferred<MTDResponseFrame>()
        synchronized(lock) {
            awaitingCommand = command
            // A reply queued since the last wait completes the new deferred at once, so a wait
            // with no packet, for a later macro page, can return immediately.
            queuedReplies.removeFirstOrNull()?.let(deferred::complete)
            pendingResponse = deferred
        }
        // A null packet means just waiting for the next reply, as getMacro does for every page
        // after the first.
        packet?.let(::write)
        // 3 s per reply; on timeout the request fails with RequestTimeout for this command.
        return withTimeoutOrNull(REQUEST_TIMEOUT) { performDeferredAwaitBlock(deferred) }
            ?: throw MTDBluetoothException.RequestTimeout(command)
    }

    /**
     * Holds requestMutex for the whole block, so a read with several replies, like getMacro, is
     * not interleaved with other requests.
     */
    private suspend fun <T> exchange(block: suspend () -> T): T = requestMutex.withLock {
        try {
            block()
        } finally {
            // Cleared even on failure, so leftover replies and the stale deferred never reach the
            // next exchange.
            synchronized(lock) {
                awaitingCommand = null
                pendingResponse = null
                queuedReplies.clear()
            }
        }
    }

    // One request, one reply of the same command; a rejected result throws.
    private suspend fun perform(command: MTDCommand, packet: ByteArray = MTDProtocolCodec.request(command)): MTDResponseFrame =
        exchange { awaitResponse(command, packet) }.validated(command)

    /**
     * Shares requestMutex with command requests, so OTA frames never overlap a command exchange;
     * OTA has no reply queue, only the single deferred.
     */
    private suspend fun sendOTA(command: MTDOTACommand, packet: ByteArray): MTDOTAResponse = requestMutex.withLock {
        val deferred = CompletableDeferred<MTDOTAResponse>()
        pendingOTAResponse = deferred
        try {
            write(packet)
            (withTimeoutOrNull(OTA_REQUEST_TIMEOUT) { sendOTADeferredAwaitBlock(deferred) }
                ?: throw MTDOTAException.RequestTimeout(command)).validated(command)
        } finally {
            // Cleared so that handleNotification drops a late OTA reply.
            pendingOTAResponse = null
        }
    }

    // MARK: - 读写设置

    suspend fun getRemapping(): MTDRemappingConfiguration =
        MTDProtocolCodec.remapping(perform(MTDCommand.GET_REMAPPING))

    /**
     * With save set, a separate SAVE_CONFIGURATION request follows; if the set is rejected it
     * throws first, and nothing is saved. The other setters work the same way.
     */
    suspend fun setRemapping(configuration: MTDRemappingConfiguration, save: Boolean = true) {
        perform(MTDCommand.SET_REMAPPING, MTDProtocolCodec.setRemappingRequest(configuration))
        if (save) saveConfiguration()
    }

    suspend fun getStick(): MTDStickConfiguration = MTDProtocolCodec.stick(perform(MTDCommand.GET_STICK))

    suspend fun setStick(configuration: MTDStickConfiguration, save: Boolean = true) {
        perform(MTDCommand.SET_STICK, MTDProtocolCodec.setStickRequest(configuration))
        if (save) saveConfiguration()
    }

    suspend fun getStickCurve(): List<MTDStickCurvePoint> =
        MTDProtocolCodec.stickCurve(perform(MTDCommand.GET_STICK_CURVE))

    suspend fun setStickCurve(points: List<MTDStickCurvePoint>, save: Boolean = true) {
        perform(MTDCommand.SET_STICK_CURVE, MTDProtocolCodec.setStickCurveRequest(points))
        if (save) saveConfiguration()
    }

    /**
     * Only UNSUPPORTED_FEATURE marks vibration as unsupported; other rejections leave
     * supportsVibration as it was, and the error is rethrown either way.
     */
    suspend fun getVibration(): Int = try {
        MTDProtocolCodec.vibrationLevel(perform(MTDCommand.GET_VIBRATION)).also { supportsVibration = true }
    } catch (e: MTDProtocolException.DeviceRejected) {
        if (e.result == MTDResultCode.UNSUPPORTED_FEATURE) supportsVibration = false
        throw e
    }

    suspend fun setVibration(level: Int, save: Boolean = true) {
        perform(MTDCommand.SET_VIBRATION, MTDProtocolCodec.setVibrationRequest(level))
        if (save) saveConfiguration()
    }

    suspend fun getTurbo(): MTDTurboConfiguration = MTDProtocolCodec.turbo(perform(MTDCommand.GET_TURBO))

    suspend fun setTurbo(configuration: MTDTurboConfiguration, save: Boolean = true) {
        perform(MTDCommand.SET_TURBO, MTDProtocolCodec.setTurboRequest(configuration))
        if (save) saveConfiguration()
    }

    /**
     * The device answers one request with every page of the macro in a row, up to its total.
     */
    suspend fun getMacro(): List<MTDMacroAction> = exchange {
        // The whole read runs in one exchange, so pages that arrive before the next wait are kept.
        // Example: with a total of 10 and 4 actions on the first page, the next page must start at
        // index 4, and reading stops once 10 are collected.
        var page = MTDProtocolCodec.macroPage(awaitResponse(MTDCommand.GET_MACRO, MTDProtocolCodec.getMacroRequest(macroTargetKey)))
        val actions = page.actions.toMutableList()
        while (actions.size < page.totalActionCount) {
            page = MTDProtocolCodec.macroPage(awaitResponse(MTDCommand.GET_MACRO, null))
            // An empty page would never advance the count, so it is rejected, along with any gap
            // or overlap in startIndex.
            if (page.startIndex != actions.size || page.actions.isEmpty()) {
                throw MTDProtocolException.InvalidPayload(MTDCommand.GET_MACRO)
            }
            actions += page.actions
        }
        actions
    }

    suspend fun setMacro(actions: List<MTDMacroAction>, save: Boolean = true) {
        // Each packet is its own request and must be accepted before the next is sent; a rejection
        // stops the rest and skips the save.
        MTDProtocolCodec.setMacroRequests(actions, macroTargetKey).forEach { packet ->
            perform(MTDCommand.SET_MACRO, packet)
        }
        if (save) saveConfiguration()
    }

    suspend fun getMacroLoop(): MTDMacroLoopConfiguration =
        MTDProtocolCodec.macroLoop(perform(MTDCommand.GET_MACRO_LOOP))

    // The loop is read back after writing and must match.
    suspend fun setMacroLoop(configuration: MTDMacroLoopConfiguration, save: Boolean = true) {
        perform(MTDCommand.SET_MACRO_LOOP, MTDProtocolCodec.setMacroLoopRequest(configuration))
        // The save runs only if verify returns normally.
        configuration.verify(getMacroLoop())
        if (save) saveConfiguration()
    }

    suspend fun getRGB(): MTDRGBConfiguration = MTDProtocolCodec.rgb(perform(MTDCommand.GET_RGB))

    suspend fun setRGB(configuration: MTDRGBConfiguration, save: Boolean = true) {
        perform(MTDCommand.SET_RGB, MTDProtocolCodec.setRGBRequest(configuration))
        if (save) saveConfiguration()
    }

    suspend fun getSleepTime(): Int =
        MTDProtocolCodec.sleepTime(perform(MTDCommand.GET_SLEEP_TIME)).also { sleepTimeMinutes = it }

    suspend fun setSleepTime(minutes: Int, save: Boolean = true) {
        perform(MTDCommand.SET_SLEEP_TIME, MTDProtocolCodec.setSleepTimeRequest(minutes))
        // Recorded only after the device accepts the value.
        sleepTimeMinutes = minutes
        if (save) saveConfiguration()
    }

    /**
     * Updates both the raw percent and the bucketed level in DeviceInfo, when DeviceInfo is
     * published.
     */
    suspend fun getPowerLevel(): Int = MTDProtocolCodec.powerLevel(perform(MTDCommand.GET_POWER_LEVEL)).also { percent ->
        _batteryLevelState.value = percent
        _deviceInfoState.value?.let { _deviceInfoState.value = it.copy(batteryLevel = percent.toBatteryLevel()) }
    }

    suspend fun saveConfiguration() {
        // Setters call this after their change when save is true.
        perform(MTDCommand.SAVE_CONFIGURATION)
    }

    suspend fun restoreDefaults() {
        perform(MTDCommand.RESTORE_DEFAULTS)
    }

    suspend fun startCalibration(type: MTDCalibrationType) {
        // The same START_CALIBRATION command is the one put in the request body and the one whose
        // reply is awaited.
        perform(MTDCommand.START_CALIBRATION, MTDProtocolCodec.calibrationRequest(MTDCommand.START_CALIBRATION, type))
    }

    // MARK: - OTA

    suspend fun readOTAFirmwareInfo(): MTDOTADeviceInfo =
        MTDOTAProtocolCodec.deviceInfo(sendOTA(MTDOTACommand.FIRMWARE_VERSION, MTDOTAProtocolCodec.firmwareVersionRequest())).also { info ->
            firmwareVersion = info.versionString
            // firmwareVersion is also kept, so finishConnection can include it when this runs
            // before DeviceInfo exists.
            _deviceInfoState.value?.let { _deviceInfoState.value = it.copy(version = info.versionString) }
        }

    /**
     * Checks the image against the device, announces its length, sends the APROM in chunks (each
     * acknowledged with the running offset and byte-sum checksum), then asks the device to reboot
     * into the new version. [onProgress] gets the share of bytes sent, 0..1.
     */
    suspend fun updateFirmware(image: MTDOTAFirmwareImage, onProgress: (Float) -> Unit) {
        // Fails at once if an update is already running, rather than queueing a second one.
        if (!otaMutex.tryLock()) throw MTDOTAException.OperationInProgress
        try {
            // A null advertisement means no device is connected, reported as Disconnected.
            image.validate(readOTAFirmwareInfo(), advertisement ?: throw MTDBluetoothException.Disconnected)
            // Announces the full APROM length; an empty image sends 0, skips the data loop and
            // goes straight to reboot.
            sendOTA(MTDOTACommand.START_UPDATE, MTDOTAProtocolCodec.startUpdateRequest(image.aprom.size.toLong()))
            var offset = 0L
            var checksum = 0L
            // Every chunk has the maximum length except the last, which minOf trims to the bytes
            // that remain.
            for (start in image.aprom.indices step MTDOTAProtocolCodec.MAXIMUM_FIRMWARE_CHUNK_LENGTH) {
                val chunk = image.aprom.copyOfRange(start, minOf(start + MTDOTAProtocolCodec.MAXIMUM_FIRMWARE_CHUNK_LENGTH, image.aprom.size))
                val (actualOffset, actualChecksum) = MTDOTAProtocolCodec.firmwareAcknowledgement(
                    sendOTA(MTDOTACommand.FIRMWARE_DATA, MTDOTAProtocolCodec.firmwareDataRequest(chunk)),
                )
                offset += chunk.size
                // Running sum of all bytes sent so far, kept to 32 bits by the mask, to compare
                // with the checksum the device acknowledges.
                checksum = chunk.fold(checksum) { sum, byte -> (sum + byte.u()) and 0xffff_ffffL }
                // Both offset and checksum must match after every chunk, so a chunk the device did
                // not take as sent stops the update before the next one.
                if (actualOffset != offset || actualChecksum != checksum) {
                    throw MTDOTAException.AcknowledgementMismatch(offset, actualOffset, checksum, actualChecksum)
                }
                // Example: a 1000-byte image reports 0.47 after 470 bytes.
                onProgress(offset.toFloat() / image.aprom.size)
            }
            // Sent only after every chunk has been acknowledged.
            sendOTA(MTDOTACommand.REBOOT, MTDOTAProtocolCodec.rebootRequest(image.firmwareVersion))
        } finally {
            // Released even when a step throws, so a later update can start.
            otaMutex.unlock()
        }
    }
}

/**
 * Buckets a percentage: 75 and above gives FULL, 40 to 74 MID, 1 to 39 LOW, and 0 or below EMPTY.
 */
private fun Int.toBatteryLevel(): BatterLevel {
    return when {
        this >= 75 -> BatterLevel.LEVEL_FULL
        this >= 40 -> BatterLevel.LEVEL_MID
        this > 0   -> BatterLevel.LEVEL_LOW
        else       -> BatterLevel.LEVEL_EMPTY
    }
}

/**
 * Forwards scan events to MTDManager; a scan error fails the running attempt, with the error code
 * in the message.
 */
private class MTDScanCallback : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        MTDManager.handleScanResult(result)
    }

    override fun onScanFailed(errorCode: Int) {
        MTDManager.finishConnection(false, "MTD 蓝牙扫描失败（$errorCode）")
    }
}

/**
 * Reads battery and firmware before the connection is reported; each failure is ignored on its
 * own, so a failed battery read does not skip the firmware read.
 */
private suspend fun finishConnectionCallBlock() {
    runCatching { MTDManager.getPowerLevel() } // 读取电量
    runCatching { MTDManager.readOTAFirmwareInfo() } // 读取固件信息
}

/**
 * Suspends until handleNotification or failPending completes the deferred; the caller bounds the
 * wait with a timeout.
 */
private suspend fun performDeferredAwaitBlock(deferred: CompletableDeferred<MTDResponseFrame>) = deferred.await()

/**
 * The same wait for OTA replies, bounded by OTA_REQUEST_TIMEOUT in sendOTA.
 */
private suspend fun sendOTADeferredAwaitBlock(deferred: CompletableDeferred<MTDOTAResponse>) = deferred.await()
