/*
 * Converts a platform callback into a suspended coroutine that yields the macro support response.
 * A successful query resumes in response() with the payload. complete() cancels the continuation
 * with an exception only when the status is non-zero.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.MacroSupportRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryMacroHandleKeyCallback(
    private val continuation: CancellableContinuation<MacroSupportRsp>
) : CommunicateCallback<MacroSupportRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryMacroHandleKey: Complete with status: $status"
        )
        // Status 0 returns without action and relies on response() to resume. For example, status
        // 6 cancels the continuation with an exception citing 6.
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryMacroHandleKey: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query macro handle key with status: $status"))
        }
    }

    override fun response(response: MacroSupportRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryMacroHandleKey: Response received: $response"
        )
        continuation.resumeWith(Result.success(response))
    }
}
