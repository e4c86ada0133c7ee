/*
 * Bridges a platform callback into a suspended coroutine that yields the handle configuration
 * response. The payload delivered to response() is the success result. complete() only cancels the
 * continuation on a non-zero status, so a failure surfaces to the caller as an exception.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryHandleInfoCallback(
    private val continuation: CancellableContinuation<MacroHandleConfigRsp>
) : CommunicateCallback<MacroHandleConfigRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryHandleInfo: Complete with status: $status"
        )
        // Status 0 is treated as success and left for response() to finish. For example, status 7
        // cancels the continuation with an exception citing 7.
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryHandleInfo: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query handle info with status: $status"))
        }
    }

    override fun response(response: MacroHandleConfigRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryHandleInfo: Response received: $response"
        )
        continuation.resumeWith(Result.success(response))
    }
}
