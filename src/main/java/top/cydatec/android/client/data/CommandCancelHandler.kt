/*
 * Cancellation callback that removes this request's handler from JoyMiManager.commandContinuations
 * under its response command, then logs a warning.
 */
package top.cydatec.android.client.data

import android.util.Log

private class CommandCancelHandler(
    private val responseCmd: String,
    private val handler: (Any?) -> Unit
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        JoyMiManager.commandContinuations.remove(responseCmd, handler)
        Log.w("JoyMiManager", "Request for $responseCmd cancelled.")
    }
}
