package top.cydatec.android.client.data

import top.cydatec.android.client.data.model.BatterLevel

/**
 * Thresholds are checked from the top, so 40 maps to LEVEL_MID, while zero and negative values map
 * to LEVEL_EMPTY.
 */
private fun Int.toBatteryLevel(): BatterLevel {
    return when {
        this >= 75 -> BatterLevel.LEVEL_FULL
        this >= 40 -> BatterLevel.LEVEL_MID
        this > 0   -> BatterLevel.LEVEL_LOW
        else       -> BatterLevel.LEVEL_EMPTY
    }
}
