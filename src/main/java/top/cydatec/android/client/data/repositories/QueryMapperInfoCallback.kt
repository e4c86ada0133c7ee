/*
 * Bridges the callback-based queryMapperInfo request to a suspended coroutine. complete only
 * checks the status, and response delivers the data. A nonzero status fails the waiting coroutine
 * with an exception; a zero status leaves resuming to response, which passes the
 * MacroMappingKeyRsp through.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import com.quavetro.platform.kr.response.MacroMappingKeyRsp
import com.quavetro.platform.listener.CommunicateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Implementation of the CommunicateCallback that resumes a continuation.
 */
class QueryMapperInfoCallback(private val continuation: CancellableContinuation<MacroMappingKeyRsp>) :
    CommunicateCallback<MacroMappingKeyRsp> {
    override fun complete(status: Int) {
        Log.d("GMacroProfileRepository", "queryMapperInfo: Complete with status: $status")
        if (status != 0) {
            Log.e("GMacroProfileRepository", "queryMapperInfo: Failed with status: $status")
            // The coroutine fails with this exception; kotlinx.coroutines ignores any later resume
            // from response on the cancelled continuation.
            continuation.cancel(Exception("Failed to query mapper info with status: $status"))
        }
    }

    override fun response(response: MacroMappingKeyRsp) {
        Log.d("GMacroProfileRepository", "queryMapperInfo: Response received: $response")
        continuation.resume(response)
    }
}
