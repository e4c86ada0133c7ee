/*
 * Adapts a platform callback to a suspended coroutine that yields the burst support response.
 * Success arrives through response(), which resumes with the payload. complete() acts only on
 * failure: it cancels the continuation so the awaiting caller gets an exception instead of
 * waiting.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.BurstSupportRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryBurstHandleKeyCallback(
    private val continuation: CancellableContinuation<BurstSupportRsp>
) : CommunicateCallback<BurstSupportRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryBurstHandleKey: Complete with status: $status"
        )
        // Status 0 does nothing here and leaves resumption to response(). A non-zero status, for
        // example 2, cancels the continuation with an exception that names that status.
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryBurstHandleKey: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query burst handle key with status: $status"))
        }
    }

    override fun response(burstSupportRsp: BurstSupportRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryBurstHandleKey: Response received: $burstSupportRsp"
        )
        continuation.resumeWith(Result.success(burstSupportRsp))
    }
}
