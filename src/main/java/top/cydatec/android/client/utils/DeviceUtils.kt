/*
 * Supplies a per-install device identifier stored as JSON in preferences through
 * PreferencesManager, and a label built from the device brand and model. The identifier is created
 * on first use.
 */
package top.cydatec.android.client.utils

import android.content.Context
import android.os.Build
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import top.cydatec.android.client.data.PreferencesManager
import java.util.UUID

class DeviceUtils(context: Context) {
    private val preferences = PreferencesManager(context)

    fun getDeviceID(): String {
        // Stored values are JSON-encoded strings
        val deviceID = preferences.preferences?.getString("DeviceID", null)?.let {
            preferences.json.decodeFromString(String.serializer().nullable, it)
        }
        // A missing or blank stored value gets a fresh random UUID, which is saved before it is
        // returned. If preferences are null, nothing is saved, so each call returns a new UUID.
        if (deviceID.isNullOrBlank()) {
            val newDeviceID = UUID.randomUUID().toString()
            setDeviceID(newDeviceID)
            return newDeviceID
        }

        return deviceID
    }

    fun setDeviceID(value: String) {
        val encoded = preferences.json.encodeToString(String.serializer(), value)
        preferences.preferences?.edit()?.putString("DeviceID", encoded)?.apply()
    }

    /**
     * A brand of "x" and a model of "y" give "x_y".
     */
    fun getDeviceName() = "${Build.BRAND}_${Build.MODEL}"
}
