/*
 * Screens Bluetooth devices as JoyMi V2 candidates by name prefix and LE or dual-mode type, then
 * confirms one by matching its reported VID and PID against a target Device's hex IDs.
 */
package top.cydatec.android.client.data

import android.bluetooth.BluetoothDevice
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.JoyMiRetroMini2Product

object JoyMiV2Discovery {
    fun isBondedCandidate(name: String?, deviceType: Int): Boolean {
        return name?.startsWith("IINE_", ignoreCase = true) == true &&
            (deviceType == BluetoothDevice.DEVICE_TYPE_LE ||
                deviceType == BluetoothDevice.DEVICE_TYPE_DUAL)
    }

    fun matchesDeviceInfo(target: Device, reported: JoyMiV2DeviceInfo?): Boolean {
        if (reported == null) return false
        val targetVid = target.vid?.toIntOrNull(16) ?: return false
        if (reported.vid != targetVid) return false
        val targetPid = target.pid?.toIntOrNull(16) ?: return false
        // The PID matches either the target PID or the firmware PID derived from the reported
        // version; if that lookup is null, only the direct match counts.
        val firmwarePid = JoyMiRetroMini2Product.firmwarePid(
            target.vid,
            target.pid,
            reported.versionString
        )?.toIntOrNull(16)

        return reported.pid == targetPid || reported.pid == firmwarePid
    }
}
