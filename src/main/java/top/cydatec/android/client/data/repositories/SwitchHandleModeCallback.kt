/*
 * Bridges an asynchronous mode-switch request to a suspended Boolean result. response only logs
 * the reply, while complete decides success from the status and resumes the coroutine that holds
 * the continuation.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.listener.CommunicateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Callback for switchHandleMode operation
 */
internal class SwitchHandleModeCallback(
    private val continuation: CancellableContinuation<Boolean>
) : CommunicateCallback<BaseRsp> {
    override fun response(response: BaseRsp) {
        Log.d("GMacroProfileRepository", "switchHandleMode: Response received: $response")
    }

    override fun complete(status: Int) {
        Log.d("GMacroProfileRepository", "switchHandleMode: Complete with status: $status")
        // Only status 0 is treated as success, so a status of 4 gives false and the outcome
        // ignores the reply body.
        val success = status == 0
        Log.d("GMacroProfileRepository", "switchHandleMode: Success=$success")
        continuation.resume(success)
    }
}
