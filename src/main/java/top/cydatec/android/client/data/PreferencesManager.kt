/*
 * Saves typed values as JSON strings in a private SharedPreferences file and decodes them back by
 * key.
 */
package top.cydatec.android.client.data

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PreferencesManager(context: Context) {
    val preferences = context.getSharedPreferences("IINEPreferences", Context.MODE_PRIVATE)
    /**
     * Ignoring unknown keys lets stored JSON that has fields the target type lacks still decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    inline fun <reified T> saveData(key: String, data: T) {
        val jsonString = json.encodeToString(data)
        preferences?.edit()?.apply {
            putString(key, jsonString)
            // apply() commits asynchronously, so the caller does not wait for the disk write.
            apply()
        }
    }

    inline fun <reified T> loadData(key: String): T? {
        val jsonString = preferences?.getString(key, null)
        // Returns null when nothing is stored under the key.
        return jsonString?.let { json.decodeFromString(it) }
    }
}
