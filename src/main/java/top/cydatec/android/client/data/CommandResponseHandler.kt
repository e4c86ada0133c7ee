/*
 * Passes a command reply into a suspended coroutine: an Exception result is thrown at the waiter,
 * and any other value, null included, resumes it normally.
 */
package top.cydatec.android.client.data

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

private class CommandResponseHandler(
    private val continuation: CancellableContinuation<Any?>
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        if (result is Exception) {
            continuation.resumeWithException(result)
        } else {
            continuation.resume(result)
        }
    }
}
