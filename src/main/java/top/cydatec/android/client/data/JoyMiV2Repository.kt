package top.cydatec.android.client.data

import android.util.Log

object JoyMiV2Repository {

    suspend fun getMode(): Int? {
        val request = mapOf("cmd" to "g_mode", "map" to "all")
        val response = JoyMiManager.sendJoyMiJsonRequest(request, "g_mode")
        // A null parse result is logged with the raw response, then still returned.
        return parseMode(response).also { mode ->
            if (mode == null) {
                Log.w("JoyMiV2Repository", "Unable to parse g_mode response: $response")
            }
        }
    }

}
