/*
 * Turns the setMacroRockerPoint callback into a Boolean result: complete alone resumes the
 * coroutine, and response is only logged.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.listener.CommunicateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class SetMacroRockerPointCallback(private val continuation: CancellableContinuation<Boolean>) :
    CommunicateCallback<BaseRsp> {
    override fun complete(status: Int) {
        Log.d("GMacroProfileRepository", "setMacroRockerPoint: Complete with status: $status")
        // Only status 0 counts as success; any nonzero code, for example 2, resumes with false,
        // and the code appears only in the log.
        val success = status == 0
        Log.d("GMacroProfileRepository", "setMacroRockerPoint: Success=$success")
        continuation.resume(success)
    }

    override fun response(response: BaseRsp) {
        Log.d("GMacroProfileRepository", "setMacroRockerPoint: Response received: $response")
    }
}
