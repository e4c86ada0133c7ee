package top.cydatec.android.client.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun scanTimeoutDelayed(scanTimeout: () -> Unit) {
    // Cancelling during this 15 s wait skips the timeout cleanup entirely.
    delay(15_000)
    // Stop scanning and reset connection state before reporting the timeout
    withContext(Dispatchers.Main) {
        scanTimeoutCleanup(scanTimeout)
    }
}
