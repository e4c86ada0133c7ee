package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for vibrationTest operation
 */
internal val VibrationTestCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "vibrationTest: Operation cancelled")
}
