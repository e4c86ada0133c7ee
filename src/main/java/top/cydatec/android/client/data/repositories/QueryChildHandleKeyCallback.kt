/*
 * Adapts a platform callback to a suspended coroutine that yields the record support response. The
 * two callbacks split the work: response() resumes with the payload, and complete() only
 * intervenes on failure, where it cancels the continuation with an exception.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.RecordSupportRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryChildHandleKeyCallback(
    private val continuation: CancellableContinuation<RecordSupportRsp>
) : CommunicateCallback<RecordSupportRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryChildHandleKey: Complete with status: $status"
        )
        // With status 0 this method returns without touching the continuation. Any other status,
        // for example 4, ends the wait with an exception that carries the number.
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryChildHandleKey: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query child handle key with status: $status"))
        }
    }

    override fun response(response: RecordSupportRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryChildHandleKey: Response received: $response"
        )
        continuation.resumeWith(Result.success(response))
    }
}
