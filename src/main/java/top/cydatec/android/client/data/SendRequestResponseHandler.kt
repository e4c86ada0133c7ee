/*
 * Response callback for a pending request: an Exception delivered as data fails the waiting
 * coroutine, and any other value goes through parseFn to resume it.
 */
package top.cydatec.android.client.data

import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class SendRequestResponseHandler(
    private val typedContinuation: CancellableContinuation<Any?>,
    private val parseFn: (Any?) -> Any?,
    private val responseCmd: String
) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        when (data) {
            is Exception -> typedContinuation.resumeWithException(data)
            else -> try {
                typedContinuation.resume(parseFn(data))
            } catch (e: Exception) {
                // A throwing parseFn is logged and passed into the continuation, so the caller
                // gets the parse error instead of staying suspended.
                val parseErrorMsg = "Error parsing response for $responseCmd: ${e.message}"
                Log.e("JoyMiManager", parseErrorMsg, e)
                typedContinuation.resumeWithException(e)
            }
        }
    }
}
