package top.cydatec.android.client.data

import kotlinx.coroutines.delay

/**
 * Up to three reads with a delay between them; returns null on disconnect or after three failures.
 */
internal suspend fun readJoyMiV2ModeWithRetry(
    isConnected: () -> Boolean,
    readMode: suspend () -> Int?,
    retryDelayMillis: Long = 300L,
): Int? {
    for (attempt in 0 until 3) {
        if (!isConnected()) {
            return null
        }

        try {
            val mode = readMode()
            // A mode read across a disconnect is discarded.
            if (!isConnected()) {
                return null
            }
            if (mode != null) {
                return mode
            }
        } catch (_: CommandTimeoutException) {
            // 超时后重试，最后一次失败视为状态未知。
        }

        if (attempt < 2) {
            delay(retryDelayMillis)
        }
    }

    return null
}
