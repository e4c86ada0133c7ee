/*
 * Manages one Bluetooth LE controller connection for the whole app. It finds a target device in
 * one of two ways: among bonded LE devices that are already connected, or through discovery. It
 * then connects through CommunicateController. Results arrive asynchronously in
 * bluetoothStateListener, which reads the pending fields set by connectedDeviceAndReadInfo to
 * finish the flow: resolve the device name over a separate GATT connection, query device info,
 * switch the handle mode and save the device config. Suspending reads turn callbacks into results
 * through stored continuations, so only one read of each kind can wait at a time. Connection flags
 * are Compose state; device info and discovery results are StateFlows.
 */
package top.cydatec.android.client.data

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresPermission
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.kr.response.QueryHandleInfoRsp
import com.quavetro.platform.listener.BluetoothStateListener
import com.quavetro.platform.listener.CommunicateCallback
import com.quavetro.platform.listener.UpgradeCallBack
import com.quavetro.platform.manager.BLERxManager
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform

/**
 * A singleton, so every caller sees the same connection, pending request and discovery list.
 */
object GMacroManager {

  private const val TAG = "GMacroManager"

  /**
   * Generic Access service and Device Name characteristic, read by readGenericAccessDeviceName; a
   * non-blank name read from them replaces the Bluetooth name.
   */
  private val GENERIC_ACCESS_SERVICE_UUID =
    UUID.fromString("00001800-0000-1000-8000-00805F9B34FB")
  private val DEVICE_NAME_CHARACTERISTIC_UUID =
    UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB")
  /**
   * isTouchDeviceName compares against this exactly (trimmed, ignoring case), while discovery only
   * requires a name to contain one of TARGET_DEVICE_NAMES.
   */
  private const val TOUCH_DEVICE_NAME = "IINE Gamepad touch"

  /**
   * Case-insensitive substrings that a discovered name must contain to be listed; a name
   * containing none of them is ignored by the receiver.
   */
  private val TARGET_DEVICE_NAMES = listOf("GameMacro", "IINE Gamepad BLE", TOUCH_DEVICE_NAME)
  /**
   * Main-dispatcher scope, so coroutines launched from library callbacks update state on the main
   * thread; nothing here cancels the scope itself.
   */
  private val scope = CoroutineScope(Dispatchers.Main)

  // 蓝牙相关
  private var bluetoothAdapter: android.bluetooth.BluetoothAdapter? = null

  // 连接状态（公共API）
  var isConnecting by mutableStateOf(false)
  /**
   * Set true only by the COMPLETE_CONNECT status, not by CONNECTED; as Compose state, any UI that
   * reads it recomposes when it changes.
   */
  var isConnected by mutableStateOf(false)
  /**
   * Set by connectDevice before the link exists and cleared on DISCONNECT;
   * resolveActualDeviceModeName needs it to open its own GATT connection.
   */
  var currentMacAddress: String? by mutableStateOf(null)

  // 设备信息状态
  private val _deviceInfo = MutableStateFlow<DeviceInfo?>(null)
  /**
   * Null until a connection completes and device info is read; reset to null on DISCONNECT.
   */
  val deviceInfoState: StateFlow<DeviceInfo?> = _deviceInfo.asStateFlow()

  // 发现的设备列表
  data class BluetoothDeviceInfo(val name: String, val macAddress: String)

  /**
   * Ordered by discovery time and unique by MAC address; startDiscoveryProcess connects to the
   * first entry.
   */
  private val _discoveredDevices = MutableStateFlow<List<BluetoothDeviceInfo>>(emptyList())
  val discoveredDevices: StateFlow<List<BluetoothDeviceInfo>> = _discoveredDevices.asStateFlow()

  /**
   * Continuations that turn listener callbacks into suspend results; each is set to null right
   * after being resumed, so a later status cannot resume the same one again.
   */
  private var disconnectDeviceContinuation: CancellableContinuation<Boolean>? = null
  private var connectDeviceContinuation: CancellableContinuation<Boolean>? = null
  private var readDeviceInfoContinuation: CancellableContinuation<DeviceInfo?>? = null
  /**
   * These describe the request in flight between connectedDeviceAndReadInfo and COMPLETE_CONNECT.
   * DISCONNECT, CONNECT_TIMEOUT and the end of the COMPLETE_CONNECT coroutine clear them. The
   * context is held weakly so this singleton does not keep it alive while waiting.
   */
  private var pendingDevice: Device? = null
  private var pendingContext: WeakReference<Context>? = null
  private var pendingScanFinished: (() -> Unit)? = null
  private var pendingBluetoothDeviceName: String? = null
  /**
   * Bluetooth name of the connected device. After connecting, it is replaced by the Generic Access
   * name when that read succeeds, and resolveDeviceMode uses it to pick the handle mode.
   */
  private var connectedBluetoothDeviceName: String? = null
  /**
   * timerJob is the discovery timeout and discoveryJob waits for the first discovered device; each
   * is cancelled before being replaced, so at most one of each runs.
   */
  private var timerJob: Job? = null
  private var discoveryJob: Job? = null
  /**
   * Milliseconds: 20 s for the discovery attempt timer and 3 s for the Generic Access name read.
   */
  private const val connectTimeoutDuration = 20000L
  private const val readDeviceNameTimeoutDuration = 3000L

  // 蓝牙状态监听器
  private val bluetoothStateListener = object : BluetoothStateListener {

    // Called by CommunicateController with an integer status for the address passed to connect;
    // the when branches follow the mapping printed in the log line below.
    override fun connectStatus(deviceAddress: String, status: Int) {
      log("=== BLUETOOTH STATE LISTENER TRIGGERED ===")
      log("Bluetooth connection status: $status for device: $deviceAddress")
      log("Status constants: CONNECTED=1, DISCONNECT=-1, CONNECTING=0, COMPLETE_CONNECT=2, CONNECT_TIMEOUT=-2")

      when (status) {
        // Marks an attempt in progress and clears isConnected, so a reconnect hides the old
        // connected state.
        0 -> {// CONNECTING
          log("[NDP] CONNECTING")
          isConnecting = true
          isConnected = false
        }

        // The link is up but setup is not finished; isConnected waits for COMPLETE_CONNECT.
        1 -> {// CONNECTED
          log("[NDP] CONNECTED")
          isConnecting = false
        }

        -1 -> {// DISCONNECT
          // Resets all connection and pending state, so a new scanAndConnectDevice call is not
          // blocked by isConnecting and the UI shows no device info.
          log("[NDP] DISCONNECT")
          isConnecting = false
          isConnected = false
          currentMacAddress = null
          pendingBluetoothDeviceName = null
          connectedBluetoothDeviceName = null
          _deviceInfo.value = null
          pendingDevice = null
          pendingContext = null
          pendingScanFinished = null
          pendingBluetoothDeviceName = null
          disconnectDeviceContinuation?.resume(true)
          disconnectDeviceContinuation = null
        }

        // The pending name is copied before the coroutine starts, because the coroutine clears the
        // pending fields when it ends.
        2 -> {// COMPLETE_CONNECT
          log("[NDP] COMPLETE")
          isConnecting = false
          isConnected = true
          connectedBluetoothDeviceName = pendingBluetoothDeviceName

          // Only a connection started through connectedDeviceAndReadInfo has a pendingDevice; a
          // bare connectDevice call completes with only the flags updated.
          pendingDevice?.let { deviceConfig ->
            val context = pendingContext?.get()
            // Without the caller's Context there is nothing to build PreferencesManager with, so
            // the request is dropped while isConnected stays true.
            if (context == null) {
              log("Context has been garbage collected, clearing pending operations")
              pendingDevice = null
              pendingContext = null
              pendingScanFinished = null
              pendingBluetoothDeviceName = null
              return@let
            }

            // The order matters: the name must be resolved first, because getDeviceInfo derives
            // the handle mode from connectedBluetoothDeviceName.
            scope.launch {
              connectedBluetoothDeviceName = resolveActualDeviceModeName(
                context,
                connectedBluetoothDeviceName
              )
              val deviceVersionInfo = readDeviceInfo()
              // On a null read nothing is published, saved or reported to scanFinished, but the
              // pending fields are still cleared below.
              if (deviceVersionInfo != null) {
                // Keeps version, platform and mode from the device and takes name, vid, pid, style
                // and the layout flag from the requested config; null config values become an
                // empty string or false.
                val deviceInfo = deviceVersionInfo.copy(
                  name = deviceConfig.name,
                  vid = deviceConfig.vid ?: "",
                  pid = deviceConfig.pid ?: "",
                  style = deviceConfig.style ?: "",
                  isConnected = true,
                  isXboxLayout = deviceConfig.isXboxLayout ?: false
                )
                _deviceInfo.value = deviceInfo
                val preferencesManager = PreferencesManager(context)
                // The requested Device config is stored as JSON under LastConnectDevice, not the
                // read info; nothing is saved when preferences is null, and apply writes in the
                // background.
                val deviceJson = preferencesManager.json.encodeToString(deviceConfig)
                preferencesManager.preferences?.let { preferences ->
                  val editor = preferences.edit()
                  editor.putString("LastConnectDevice", deviceJson)
                  editor.apply()
                }
                // For connections started by discovery, this is the wrapper that also stops the
                // scan, cancels the timeout timer and clears isConnecting.
                pendingScanFinished?.invoke()
              }
              pendingDevice = null
              pendingContext = null
              pendingScanFinished = null
              pendingBluetoothDeviceName = null
            }
          }
          // Resumed at once, before the launched coroutine has read device info.
          connectDeviceContinuation?.resume(true)
          connectDeviceContinuation = null
        }

        -2 -> {// CONNECT_TIMEOUT
          // The pending request is cleared so its scanFinished never runs; currentMacAddress is
          // left unchanged.
          log("[NDP] CONNECT_TIMEOUT")
          isConnecting = false
          isConnected = false
          pendingDevice = null
          pendingContext = null
          pendingScanFinished = null
          pendingBluetoothDeviceName = null
          connectDeviceContinuation?.resume(false)
          connectDeviceContinuation = null
        }
      }
    }
  }

  // OTA升级回调
  private val upgradeCallback = object : UpgradeCallBack {
    // progress is converted to Float so the division is not integer division; for example, 25 of
    // 200 gives 12.50%.
    override fun upgradeProgress(progress: Int, total: Int) {
      val percent = progress.toFloat() / total * 100
      val formatted = String.format("%.2f%%", percent)
      log("OTA Progress: $formatted")
    }

    override fun upgradeFail(errorCode: Int) {
      log("OTA Failed")
    }

    override fun upgradeSuccess() {
      log("OTA Success")
    }
  }

  // 设备发现接收器
  private val deviceDiscoveryReceiver = object : BroadcastReceiver() {
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    override fun onReceive(context: Context, intent: Intent) {
      // Only ACTION_FOUND is handled, matching the filter used when the receiver is registered.
      if (intent.action == BluetoothDevice.ACTION_FOUND) {
        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // overload.
        val device: BluetoothDevice? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
        device?.let {
          val deviceName = it.name
          // Devices whose name is null in this broadcast are skipped.
          if (deviceName != null) {
            // 判断蓝牙是否为目标设备
            if (TARGET_DEVICE_NAMES.none { name -> deviceName.contains(name, ignoreCase = true) }) {
              return
            }
            log("Found target device: $deviceName, MAC: ${it.address}")
            val currentList = _discoveredDevices.value
            // Repeated broadcasts for a MAC already listed add nothing; a new list is assigned so
            // the StateFlow emits the change.
            if (currentList.none { dev -> dev.macAddress == it.address }) {
              _discoveredDevices.value = currentList + BluetoothDeviceInfo(deviceName, it.address)
            }
          }
        }
      }
    }
  }

  // 搜索蓝牙设备
  fun searchBluetoothDevice(context: Context, deviceNames: List<String>): BluetoothDeviceInfo? {

    // Returns the first bonded device that is connected, LE-only, and whose name (lowercased,
    // whitespace removed) contains one of deviceNames normalized the same way. Returns null when
    // any precondition fails or nothing matches.
    log("Searching for Bluetooth device: $deviceNames")
    // isBluetoothConnected only checks that the default adapter exists and is enabled, not that
    // any device is connected.
    if (deviceNames.isEmpty() || !isBluetoothConnected()) {
      log("Device names is empty or Bluetooth is not connected")
      return null
    }
    val bluetoothManager =
      context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter ?: return null

    // From API 31, reading bonded devices and their names needs the runtime BLUETOOTH_CONNECT
    // permission; earlier versions skip this check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (ActivityCompat.checkSelfPermission(
          context,
          Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        log("Missing BLUETOOTH_CONNECT permission")
        return null
      }
    }

    val pairedDevices = bluetoothAdapter.bondedDevices
    if (pairedDevices.isNullOrEmpty()) {
      log("No bonded devices found")
      return null
    }
    // Locale.ROOT keeps lowercasing independent of the user's locale. For example, "Pad BLE"
    // becomes "padble", which the bonded name "My Pad BLE 2" (normalized to "mypadble2") contains.
    val deviceNameList = deviceNames.map { removeBlank(it.lowercase(Locale.ROOT)) }
    pairedDevices.forEach { device ->
      log("Checking bonded device: ${device.name} (${device.address})")
      // Bonded but disconnected devices are skipped, so this path only reuses an existing link.
      if (!isDeviceConnected(context, device)) {
        log("Device ${device.name} is not connected, skipping")
        return@forEach
      }
      // DEVICE_TYPE_LE excludes dual-mode devices, which report DEVICE_TYPE_DUAL.
      if (device.type != BluetoothDevice.DEVICE_TYPE_LE) {
        log("Device ${device.name} is not BLE type, skipping")
        return@forEach
      }
      val deviceName = device.name ?: return@forEach
      val lowercaseDeviceName = removeBlank(deviceName.lowercase(Locale.ROOT))
      deviceNameList.forEach { name ->
        // 判断蓝牙是否为目标设备
        if (lowercaseDeviceName.contains(name)) {
          log("Found matching connected device: ${device.name}, MAC: ${device.address}")
          // A non-local return out of the inline forEach lambdas ends the whole search at the
          // first match, in bondedDevices iteration order.
          return BluetoothDeviceInfo(deviceName, device.address)
        }
      }
    }
    log("No matching device found")
    return null
  }

  /**
   * Removes every run of whitespace, e.g. " a b " becomes "ab"; an empty string stays empty.
   */
  private fun removeBlank(string: String): String {
    return string.ifEmpty {
      ""
    }.replace(Regex("\\s+"), "")
  }

  /**
   * True only when a default adapter exists and is enabled; false on hardware without Bluetooth.
   */
  private fun isBluetoothConnected(): Boolean {
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
    return bluetoothAdapter.isEnabled
  }

  /**
   * Needs both a completed connection and device info whose mode was set to touch by
   * getDeviceInfo.
   */
  fun isTouchModeConnected(): Boolean {
    return isConnected && deviceInfoState.value?.mode == DeviceMode.MODE_GMACRO_TOUCH
  }

  /**
   * Calls the non-public BluetoothDevice.isConnected through reflection. Any exception, such as
   * the method being absent, or a non-Boolean result counts as not connected.
   */
  @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
  private fun isDeviceConnected(context: Context, device: BluetoothDevice): Boolean {
    // isConnected 为隐藏 API，通过反射调用
    try {
      val method = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
      method.isAccessible = true
      return (method.invoke(device) as? Boolean) ?: false
    } catch (e: Exception) {
      log("Error checking device connection state: ${e.message}")
      return false
    }
  }

  /**
   * Reuses an already-connected bonded LE device when possible and otherwise discovers one;
   * isRetry forces discovery even when a bonded match exists. scanFinished runs only after device
   * info is read and saved; scanTimeout and scanFailed are handed only to the discovery path.
   */
  @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
  fun scanAndConnectDevice(
    context: Context,
    device: Device,
    isRetry: Boolean = false,
    scanFinished: () -> Unit = {},
    scanTimeout: () -> Unit = {},
    scanFailed: (String) -> Unit = {}
  ) {
    log("Starting scanAndConnectDevice for device: ${device.name}")
    // 获取蓝牙适配器
    val bluetoothManager =
      context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // Kept in the field because discovery, stopScan and readGenericAccessDeviceName use it later.
    bluetoothAdapter = bluetoothManager.adapter

    // Blocks a second attempt while one runs. isConnecting is cleared by the CONNECTED,
    // DISCONNECT, COMPLETE_CONNECT and CONNECT_TIMEOUT statuses and by the discovery completion
    // wrapper.
    if (isConnecting) {
      log("Already connecting, skipping")
      return
    }

    // A narrower list than TARGET_DEVICE_NAMES: its first entry is not searched among bonded
    // devices.
    val deviceNames = listOf("IINE Gamepad BLE", TOUCH_DEVICE_NAME)
    val searchedDevice = searchBluetoothDevice(context, deviceNames)
    log("Search result for devices '$deviceNames': $searchedDevice")
    if (!isRetry && searchedDevice != null) {
      log("Found paired device, connecting directly")
      connectedDeviceAndReadInfo(
        context,
        searchedDevice.macAddress,
        searchedDevice.name,
        device,
        scanFinished
      )
      return
    }

    // 未连接则搜索并连接
    log("Device not found in paired devices, starting discovery")
    startDiscoveryProcess(context, device, scanFinished, scanTimeout, scanFailed)
  }

  /**
   * The request is stored in the pending fields before connectDevice starts, because
   * bluetoothStateListener reads them when COMPLETE_CONNECT arrives.
   */
  private fun connectedDeviceAndReadInfo(
    context: Context,
    macAddress: String,
    bluetoothDeviceName: String?,
    device: Device,
    scanFinished: () -> Unit
  ) {
    pendingDevice = device
    pendingContext = WeakReference(context)
    pendingScanFinished = scanFinished
    pendingBluetoothDeviceName = bluetoothDeviceName
    connectDevice(context, macAddress)
  }

  // 开始发现过程
  @SuppressLint("MissingPermission")
  private fun startDiscoveryProcess(
    context: Context,
    device: Device,
    scanFinished: () -> Unit,
    scanTimeout: () -> Unit,
    scanFailed: (String) -> Unit
  ) {
    // 清空之前的设备列表
    _discoveredDevices.value = emptyList()

    // 启动超时计时器
    timerJob?.cancel()
    // After 20 s, unless the completion wrapper below has cancelled it, stops discovery and calls
    // scanTimeout.
    timerJob = scope.launch {
      delay(connectTimeoutDuration)
      withContext(Dispatchers.Main) {
        stopScan(context)
        scanTimeout()
      }
    }

    // 注册广播接收器
    val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
    // unregisterReceiver throws when the receiver is not registered, so the exception is ignored;
    // unregistering first avoids registering it twice after an earlier scan.
    try {
      context.unregisterReceiver(deviceDiscoveryReceiver)
    } catch (_: Exception) {
    }
    context.registerReceiver(deviceDiscoveryReceiver, filter)

    // 开始发现设备
    log("Starting Bluetooth discovery for device: ${device.name}")
    // Results arrive through deviceDiscoveryReceiver into _discoveredDevices, which was emptied
    // above so that old results cannot trigger a connect.
    bluetoothAdapter?.startDiscovery()

    // 监听发现的设备
    discoveryJob?.cancel()
    // Suspends until the list is first non-empty, so the earliest-found device wins even if
    // several appear; discovery is cancelled before connecting.
    discoveryJob = scope.launch {
      discoveredDevices.first { it.isNotEmpty() }.let { deviceList ->
        if (deviceList.isNotEmpty()) {
          val firstDevice = deviceList.first()
          // 停止发现
          bluetoothAdapter?.cancelDiscovery()
          // 连接设备并读取信息
          connectedDeviceAndReadInfo(
            context,
            firstDevice.macAddress,
            firstDevice.name,
            device
          ) {
            // Wrapper stored as pendingScanFinished: on a successful info read it reports to the
            // caller, stops the scan, cancels the timeout and clears isConnecting.
            scanFinished()
            stopScan(context)
            // 停止计时器
            timerJob?.cancel()
            timerJob = null
            isConnecting = false
          }
        }
      }
    }
  }

  // 实现扫描方法（公共API）
  @SuppressLint("MissingPermission")
  fun initBleScan(context: Context) {
    // Discovery that only fills discoveredDevices for display, with no timeout and no connect;
    // stopScan ends it.
    log("Initializing Bluetooth scan")
    // 获取蓝牙适配器
    val bluetoothManager =
      context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    bluetoothAdapter = bluetoothManager.adapter

    // Shows a toast and returns when the device has no Bluetooth adapter.
    if (bluetoothAdapter == null) {
      Toast.makeText(context, context.getString(R.string.text_no_bluetooth_adapter), Toast.LENGTH_LONG).show()
      return
    }

    // 注册广播接收器
    val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
    context.registerReceiver(deviceDiscoveryReceiver, filter)

    // 清空之前的设备列表
    _discoveredDevices.value = emptyList()
    // 开始发现设备
    log("Starting Bluetooth discovery")
    bluetoothAdapter?.startDiscovery()
  }

  // 停止扫描（公共API）
  @SuppressLint("MissingPermission")
  fun stopScan(context: Context) {
    // Unregisters the receiver and cancels discovery; errors, such as the receiver not being
    // registered, are only logged.
    try {
      context.unregisterReceiver(deviceDiscoveryReceiver)
      bluetoothAdapter?.cancelDiscovery()
    } catch (e: Exception) {
      log("Error stopping scan: ${e.message}")
    }
  }

  // 连接设备（公共API）
  @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
  fun connectDevice(context: Context, macAddress: String) {
    // Also usable without a pending request; in that case COMPLETE_CONNECT only sets the
    // connection flags.
    log("Connecting to device: $macAddress")
    isConnecting = true
    currentMacAddress = macAddress

    // 注册所有监听器
    registerListeners()

    // connect runs on a new plain thread, off the caller's thread; its outcome arrives only
    // through bluetoothStateListener statuses. The connect timeout is set on the shared controller
    // before each connect.
    Thread {
      CommunicateController.getInstance().setConnectTimeOut(500)
      CommunicateController.getInstance()
        .connect(context, macAddress)
    }.start()
  }

  // 断开连接（公共API）
  fun disconnectDevice() {
    log("Disconnecting device")
    // The outcome is reported as the DISCONNECT status, which clears all connection state.
    BLERxManager.getInstance().disconnect()
  }

  // 优先使用 Generic Access 中读取的设备名，读取失败时使用蓝牙名
  private suspend fun resolveActualDeviceModeName(context: Context, fallbackName: String?): String? {
    // Without a current MAC there is nothing to connect to, so the Bluetooth name is kept; a null
    // or blank Generic Access name also falls back to it.
    val macAddress = currentMacAddress ?: return fallbackName
    val deviceName = readGenericAccessDeviceName(context, macAddress)
    if (!deviceName.isNullOrBlank()) {
      log("Generic Access device name read: $deviceName, fallback Bluetooth name: $fallbackName")
      return deviceName
    }
    log("Generic Access device name is empty, using fallback Bluetooth name: $fallbackName")
    return fallbackName
  }

  /**
   * Opens a separate LE GATT connection and chains connect, service discovery and characteristic
   * read through callbacks. Returns null on a missing adapter or permission, a bad address, any
   * failed step, or after 3 s.
   */
  @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
  private suspend fun readGenericAccessDeviceName(
    context: Context,
    macAddress: String
  ): String? {
    val adapter = bluetoothAdapter ?: return null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ActivityCompat.checkSelfPermission(
        context,
        Manifest.permission.BLUETOOTH_CONNECT
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      log("Missing BLUETOOTH_CONNECT permission while reading Generic Access device name")
      return null
    }

    // getRemoteDevice throws on a malformed address; runCatching turns that into null.
    val device = runCatching { adapter.getRemoteDevice(macAddress) }.getOrNull() ?: return null
    // On timeout, withTimeoutOrNull cancels the inner suspension, which closes the GATT through
    // invokeOnCancellation, and returns null.
    return withTimeoutOrNull(readDeviceNameTimeoutDuration) {
      suspendCancellableCoroutine { continuation ->
        var gatt: BluetoothGatt? = null

        // The single exit point: closes the connection and resumes only while the continuation is
        // active, so a later callback, such as a disconnect after the read or a timeout that
        // already fired, cannot resume it twice.
        fun finish(gattToClose: BluetoothGatt?, deviceName: String?) {
          gattToClose?.close()
          if (continuation.isActive) {
            continuation.resume(deviceName)
          }
        }

        val gattCallback = object : BluetoothGattCallback() {
          override fun onConnectionStateChange(
            gatt: BluetoothGatt,
            status: Int,
            newState: Int
          ) {
            // A failed status ends the read whatever newState is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
              log("Generic Access GATT connection failed: status=$status")
              finish(gatt, null)
              return
            }

            when (newState) {
              BluetoothProfile.STATE_CONNECTED -> {
                log("Generic Access GATT connected, discovering services")
                // discoverServices returning false means no discovery callback will come, so the
                // wait ends here.
                if (!gatt.discoverServices()) {
                  log("Generic Access service discovery failed to start")
                  finish(gatt, null)
                }
              }

              // A disconnect before the read finishes yields null.
              BluetoothProfile.STATE_DISCONNECTED -> {
                log("Generic Access GATT disconnected")
                finish(gatt, null)
              }
            }
          }

          override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
              log("Generic Access services discovery failed: status=$status")
              finish(gatt, null)
              return
            }

            val characteristic = gatt
              .getService(GENERIC_ACCESS_SERVICE_UUID)
              ?.getCharacteristic(DEVICE_NAME_CHARACTERISTIC_UUID)

            if (characteristic == null) {
              log("Generic Access device name characteristic not found")
              finish(gatt, null)
              return
            }

            // readCharacteristic returning false likewise means no read callback will follow.
            if (!gatt.readCharacteristic(characteristic)) {
              log("Generic Access device name read failed to start")
              finish(gatt, null)
            }
          }

          @Deprecated("Used for Android versions prior to API 33")
          @Suppress("DEPRECATION")
          override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
          ) {
            // On API 33 and above the overload with a value parameter handles the read, so this
            // legacy one does nothing there and the read is not handled twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
              handleDeviceNameRead(gatt, characteristic, characteristic.value, status)
            }
          }

          override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
          ) {
            handleDeviceNameRead(gatt, characteristic, value, status)
          }

          private fun handleDeviceNameRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray?,
            status: Int
          ) {
            // The bytes are decoded as UTF-8 only for a successful read of the Device Name
            // characteristic; otherwise the name is null.
            val deviceName = if (
              status == BluetoothGatt.GATT_SUCCESS &&
              characteristic.uuid == DEVICE_NAME_CHARACTERISTIC_UUID
            ) {
              value?.toString(Charsets.UTF_8)
            } else {
              null
            }
            log("Generic Access device name read complete: status=$status, name=$deviceName")
            finish(gatt, deviceName)
          }
        }

        // Registered before connectGatt; the lambda reads gatt when cancellation happens, so it
        // closes whichever connection has been assigned by then.
        continuation.invokeOnCancellation {
          gatt?.close()
        }

        // autoConnect false requests a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices.
        gatt = device.connectGatt(
          context,
          false,
          gattCallback,
          BluetoothDevice.TRANSPORT_LE
        )
      }
    }
  }

  // 获取设备信息（公共API）
  fun getDeviceInfo() {
    // Chains queryDeviceInfo for the firmware version, then switchHandleMode with the mode chosen
    // from connectedBluetoothDeviceName. The result goes to deviceInfoState and to any waiting
    // readDeviceInfo; called alone, it just updates the state.
    log("Getting device info")
    CommunicateController.getInstance().queryDeviceInfo(object :
      CommunicateCallback<QueryHandleInfoRsp> {
      override fun complete(status: Int) {
        log("queryDeviceInfo complete: $status")
        // Only a nonzero status ends the wait here; on success the result comes from response.
        if (status != 0) {
          log("queryDeviceInfo failed")
          readDeviceInfoContinuation?.resume(null)
          readDeviceInfoContinuation = null
        }
      }

      override fun response(response: QueryHandleInfoRsp?) {
        log("Device info received: $response")
        // A null response still produces info, with an empty version.
        val deviceInfo = DeviceInfo(
          version = response?.firmwareVersion ?: "",
          platform = DevicePlatform.GMACRO
        )
        log("Querying handle mode after device info")
        scope.launch {
          val mode = resolveDeviceMode(connectedBluetoothDeviceName)
          log("Switching handle mode to $mode for Bluetooth device: $connectedBluetoothDeviceName")
          // The mode is sent to the device and recorded whatever status switchHandleMode completes
          // with; its response body is ignored.
          CommunicateController.getInstance().switchHandleMode(
            mode.value,
            object : CommunicateCallback<BaseRsp> {
              override fun complete(status: Int) {
                log("switchHandleMode complete: $status")
                val updatedDeviceInfo = deviceInfo.copy(mode = mode)
                _deviceInfo.value = updatedDeviceInfo
                readDeviceInfoContinuation?.resume(updatedDeviceInfo)
                readDeviceInfoContinuation = null
              }

              override fun response(modeResponse: BaseRsp) {
              }
            })
        }
      }
    })
  }


  /**
   * The continuation is stored before getDeviceInfo is called so the callbacks can resume it. A
   * second call replaces the stored continuation, and cancellation clears it so a late callback
   * finds nothing to resume.
   */
  suspend fun readDeviceInfo(): DeviceInfo? {
    return suspendCancellableCoroutine { continuation ->
      readDeviceInfoContinuation = continuation
      getDeviceInfo()

      continuation.invokeOnCancellation {
        readDeviceInfoContinuation = null
      }
    }
  }

  // 注册监听器（私有）
  private fun registerListeners() {
    // Runs on every connectDevice call and passes the same listener objects each time.
    log("Registering Bluetooth state listener")
    CommunicateController.getInstance().registerConnectStateListener(bluetoothStateListener)
    log("Registering upgrade callback")
    CommunicateController.getInstance().registerUpgradeListener(upgradeCallback)
    log("Listeners registered successfully")
  }

  private fun log(message: String) {
    Log.i(TAG, message)
  }

  /**
   * Replaces the published device info directly, without any read.
   */
  fun updateDeviceInfo(deviceInfo: DeviceInfo) {
    log("Updating device info: $deviceInfo")
    _deviceInfo.value = deviceInfo
  }

  /**
   * A null name, or any name that is not the touch name, gives gamepad mode.
   */
  private fun resolveDeviceMode(deviceName: String?): DeviceMode {

    return if (isTouchDeviceName(deviceName)) {
      DeviceMode.MODE_GMACRO_TOUCH
    } else {
      DeviceMode.MODE_GMACRO_GAMEPAD
    }
  }

  /**
   * Null gives false, because String?.equals returns true only when both sides are null;
   * surrounding spaces are trimmed, but a name with extra words does not match.
   */
  private fun isTouchDeviceName(deviceName: String?): Boolean {
    return deviceName?.trim().equals(TOUCH_DEVICE_NAME, ignoreCase = true)
  }

}
