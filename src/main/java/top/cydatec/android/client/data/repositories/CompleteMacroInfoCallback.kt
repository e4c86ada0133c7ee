/*
 * Turns a callback-style platform request into a result for a suspended coroutine. complete()
 * converts the reported status to a Boolean and resumes the waiting continuation. response() only
 * logs the payload and never resumes, so the result comes from complete() alone.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

/**
 * 完成宏信息回调
 */
class CompleteMacroInfoCallback(
    private val continuation: CancellableContinuation<Boolean>
) : CommunicateCallback<BaseRsp> {
    
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "completeMacroInfo: Complete with status: $status"
        )
        // Status 0 is the only success value. For example, status 3 yields false instead of
        // failing the coroutine with an exception.
        val success = status == 0
        Log.d(
            "GMacroProfileRepository",
            "completeMacroInfo: Success=$success"
        )
        continuation.resumeWith(Result.success(success))
    }
    
    override fun response(baseRsp: BaseRsp) {
        Log.d(
            "GMacroProfileRepository",
            "completeMacroInfo: Response received: $baseRsp"
        )
    }
}
