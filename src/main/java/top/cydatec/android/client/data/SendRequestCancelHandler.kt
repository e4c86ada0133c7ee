/*
 * On cancellation, removes whatever handler is stored for responseCmd in the shared
 * commandContinuations map and logs a warning.
 */
package top.cydatec.android.client.data

import android.util.Log

internal class SendRequestCancelHandler(private val responseCmd: String) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        JoyMiManager.commandContinuations.remove(responseCmd)
        Log.w("JoyMiManager", "Request for $responseCmd cancelled.")
    }
}
