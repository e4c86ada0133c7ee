/*
 * Adapts a platform callback to a suspended coroutine that waits for a Boolean. complete() maps
 * the status to true or false and resumes the continuation. response() just logs, so the outcome
 * depends only on the status and not on the payload.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

/**
 * 按键映射结束回调
 */
class KeyMappingEndCallback(
    private val continuation: CancellableContinuation<Boolean>
) : CommunicateCallback<BaseRsp> {
    
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "keyMappingEnd: Complete with status: $status"
        )
        // Any non-zero status, such as 1, becomes false rather than an exception, so callers must
        // check the Boolean.
        val success = status == 0
        Log.d(
            "GMacroProfileRepository",
            "keyMappingEnd: Success=$success"
        )
        continuation.resumeWith(Result.success(success))
    }
    
    override fun response(baseRsp: BaseRsp) {
        Log.d(
            "GMacroProfileRepository",
            "keyMappingEnd: Response received: $baseRsp"
        )
    }
}
