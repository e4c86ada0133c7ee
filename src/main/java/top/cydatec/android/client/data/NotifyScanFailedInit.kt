/*
 * Resolves the localized manager-initialization failure message and hands it to the caller's
 * scan-failure callback.
 */
package top.cydatec.android.client.data

import android.content.Context

import top.cydatec.android.client.R

internal suspend fun notifyScanFailedInit(scanFailed: (String) -> Unit, context: Context) {
    val errorMsg = context.getString(R.string.text_init_joymi_manager_failed)
    scanFailed(errorMsg)
}
