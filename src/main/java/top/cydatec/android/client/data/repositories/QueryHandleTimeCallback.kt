/*
 * Converts a platform callback into a suspended coroutine that yields the handle time response.
 * response() resumes with the payload it receives. complete() only matters on failure, where it
 * cancels the continuation with an exception that carries the status.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.QueryHandleTimeRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryHandleTimeCallback(
    private val continuation: CancellableContinuation<QueryHandleTimeRsp>
) : CommunicateCallback<QueryHandleTimeRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryHandleTime: Complete with status: $status"
        )
        // Status 0 leaves the continuation to response(). Any other value, for example 3, makes
        // the awaiting caller fail with an exception.
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryHandleTime: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query handle time with status: $status"))
        }
    }

    override fun response(response: QueryHandleTimeRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryHandleTime: Response received: $response"
        )
        continuation.resumeWith(Result.success(response))
    }
}
