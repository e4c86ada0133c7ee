/*
 * Bridges a platform callback into a suspended coroutine that yields the handle mode response.
 * response() logs the payload and its mode, then resumes with the whole response object.
 * complete() cancels the continuation with an exception when the status is non-zero and otherwise
 * does nothing.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.QueryHandleModeRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryHandleModeCallback(
    private val continuation: CancellableContinuation<QueryHandleModeRsp>
) : CommunicateCallback<QueryHandleModeRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryHandleMode: Complete with status: $status"
        )
        // Only a non-zero status, such as 1, reaches this branch. With 0, resumption is left to
        // response().
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryHandleMode: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query handle mode with status: $status"))
        }
    }

    override fun response(response: QueryHandleModeRsp) {
        // The mode is read only so the log line can show it. The full response is still what the
        // continuation receives.
        val mode = response.mode
        Log.d(
            "GMacroProfileRepository",
            "queryHandleMode: Response received: $response mode=$mode"
        )
        continuation.resumeWith(Result.success(response))
    }
}
