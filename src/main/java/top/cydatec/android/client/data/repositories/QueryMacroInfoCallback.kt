/*
 * Links a platform callback to a suspended coroutine that yields the macro sub-configuration
 * response. response() resumes with the payload it receives. complete() cancels the continuation
 * with an exception when the status is not 0 and otherwise leaves it untouched.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.MacroSubConfigRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryMacroInfoCallback(
    private val continuation: CancellableContinuation<MacroSubConfigRsp>
) : CommunicateCallback<MacroSubConfigRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryMacroInfo: Complete with status: $status"
        )
        // A non-zero status, such as 2, ends the wait with an exception carrying that status.
        // Status 0 is left for response() to handle.
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryMacroInfo: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query macro info with status: $status"))
        }
    }

    override fun response(response: MacroSubConfigRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryMacroInfo: Response received: $response"
        )
        continuation.resumeWith(Result.success(response))
    }
}
