/*
 * Stops scanning, clears the paired V2 fallback and connecting flag, then runs the timeout
 * callback on the main thread.
 */
package top.cydatec.android.client.data

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanTimeoutCleanup(scanTimeout: () -> Unit) {
    JoyMiManager.stopScan()
    JoyMiManager.pairedV2ScanFallback = null
    JoyMiManager.isConnecting = false
    Log.d("JoyMiManager", "扫描连接超时")

    withContext(Dispatchers.Main) {
        scanTimeout()
    }
}
