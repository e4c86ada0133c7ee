/*
 * Waits for a pending BLE connection, then verifies it and commits it. It polls every 500 ms while
 * isConnecting and takes a snapshot of bluetoothGatt once a link is up. It then reads
 * platform-specific info, and after each suspending read it rechecks that connecting is still in
 * progress and that the link and GATT object are unchanged. A JoyMi v2 identity mismatch closes
 * the GATT, then either keeps waiting for a paired scan fallback or restarts scanning. On success
 * it clears the connecting state, publishes device info and battery on the main thread, saves the
 * device as the last connected one and calls scanFinished.
 */
package top.cydatec.android.client.data

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import top.cydatec.android.client.data.model.BatterLevel
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform

@SuppressLint("MissingPermission")
internal suspend fun JoyMiManager.connectJoyMiDevice(
    platform: DevicePlatform,
    device: Device,
    scanFailed: (String) -> Unit,
    context: Context,
    scanFinished: () -> Unit
) {
    while (isConnecting) {
        delay(500)
        if (!isConnected()) {
            continue
        }
        val gattAtConfirmation = bluetoothGatt
        val deviceInfoV2: JoyMiV2DeviceInfo? =
            if (platform == DevicePlatform.JOYMI_V2) {
                JoyMiV2Repository.getDeviceInfo()
            } else {
                null
            }

        // Ensure the connection state has not changed while we were
        // performing suspendable work.
        if (!isConnecting) {
            return
        }
        // A dropped link or a replaced GATT object means the reads came from a stale session, so
        // the wait starts over.
        if (!isConnected() || bluetoothGatt != gattAtConfirmation) {
            continue
        }
        // Rejects the device if v2 info could not be read, or, while a paired scan fallback is
        // pending, if the reported info does not match it.
        if (platform == DevicePlatform.JOYMI_V2 &&
            (deviceInfoV2 == null ||
                    (pairedV2ScanFallback != null &&
                            !JoyMiV2Discovery.matchesDeviceInfo(
                                device,
                                deviceInfoV2
                            )))
        ) {
            // With a paired scan fallback pending, drop this attempt and keep waiting.
            val shouldAwaitBroadcastIdentity = pairedV2ScanFallback != null
            Log.e(
                "JoyMiManager",
                "JoyMi v2 device info does not match hex VID/PID ${device.vid}/${device.pid}: reported=${deviceInfoV2?.vidString}/${deviceInfoV2?.pidString}, info=$deviceInfoV2"
            )
            closeGattAndCleanup()
            // The fallback flag was read before cleanup, so the loop keeps waiting only if a
            // fallback was pending and connecting is still in progress.
            if (shouldAwaitBroadcastIdentity && isConnecting) {
                continue
            }
            // Otherwise the attempt is abandoned: the timer stops and scanning restarts on the
            // main thread.
            timerJob?.cancel()
            withContext(Dispatchers.Main) {
                restartScanAfterMismatch(scanFailed, context)
            }
            return
        }
        val batteryLevel: Int? =
            if (platform == DevicePlatform.JOYMI_V2) {
                JoyMiV2Repository.getBatteryLevel()
            } else {
                null
            }
        var deviceInfo: JoyMiDeviceInfo? = null
        // A JoyMi info failure is logged but is not fatal, and the connection proceeds with an
        // empty firmware version.
        if (platform == DevicePlatform.JOYMI) {
            try {
                deviceInfo = getDeviceInfo()
            } catch (e: Exception) {
                Log.e(
                    "JoyMiManager",
                    "Failed to fetch JoyMi device info after connection: ${e.message}",
                    e
                )
                deviceInfo = null
            }
        }

        // Validate the session again before committing any connected state.
        if (!isConnecting) {
            return
        }
        if (!isConnected() || bluetoothGatt != gattAtConfirmation) {
            continue
        }

        // Commit point: clearing isConnecting marks the attempt as finished, and the pending
        // fallback and the timer are dropped.
        pairedV2ScanFallback = null
        isConnecting = false
        timerJob?.cancel()

        val firmwareVersion = when (platform) {
            DevicePlatform.JOYMI_V2 -> deviceInfoV2?.versionString ?: ""
            DevicePlatform.JOYMI -> deviceInfo?.versionString ?: ""
            else -> ""
        }
        // The scanned VID wins. For v2 the reported vidString comes next, and otherwise "1000" is
        // used. The PID defaults to "2000" the same way.
        val vid = when (platform) {
            DevicePlatform.JOYMI_V2 -> device.vid ?: deviceInfoV2?.vidString
            else -> device.vid
        } ?: "1000"
        val pid = when (platform) {
            DevicePlatform.JOYMI_V2 -> device.pid ?: deviceInfoV2?.pidString
            else -> device.pid
        } ?: "2000"
        // For v2, a blank reported name falls back to the scanned name.
        val name = if (platform == DevicePlatform.JOYMI_V2) {
            deviceInfoV2?.name?.takeIf { it.isNotBlank() } ?: device.name
        } else {
            device.name
        }

        // The new DeviceInfo starts with an unknown mode and an empty battery level.
        withContext(Dispatchers.Main) {
            _batteryLevel.value = batteryLevel
            _deviceInfo.value = DeviceInfo(
                name,
                vid,
                pid,
                firmwareVersion,
                DeviceMode.MODE_UNKNOWN,
                BatterLevel.LEVEL_EMPTY,
                true,
                device.isXboxLayout ?: false,
                device.style.orEmpty(),
                platform
            )
            // Remember this device as the last connected one.
            val preferencesManager = PreferencesManager(context)
            val encodedDevice = preferencesManager.json.encodeToString(Device.serializer(), device)
            val preferences = preferencesManager.preferences
            // If preferences are unavailable, the last-device record is skipped.
            if (preferences != null) {
                val editor = preferences.edit()
                editor.putString("LastConnectDevice", encodedDevice)
                editor.apply()
            }
        }
        // Only JoyMi reads its battery here, because v2 already read it before committing.
        if (platform == DevicePlatform.JOYMI) {
            readBatteryLevel()
        }
        Log.i("JoyMiManager", "成功连接JoyMi设备: ${connectedDeviceName}")

        // scanFinished runs last, after all state has been published.
        withContext(Dispatchers.Main) {
            scanFinished()
        }
        return
    }
}
