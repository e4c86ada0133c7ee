/*
 * Converts the resetFirmware callback into a Boolean for the waiting coroutine, so a failure
 * status arrives as a value rather than as an exception.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.listener.CommunicateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes with whether resetFirmware completed with status 0; the response is only logged.
 */
class ResetFirmwareCallback(private val continuation: CancellableContinuation<Boolean>) :
    CommunicateCallback<BaseRsp> {
    override fun complete(status: Int) {
        Log.d("GMacroProfileRepository", "resetFirmware: Complete with status: $status")
        // For example, status 0 gives true and status 7 gives false; every nonzero code becomes
        // false, so the exact code survives only in the log.
        val success = status == 0
        Log.d("GMacroProfileRepository", "resetFirmware: Success=$success")
        continuation.resume(success)
    }

    override fun response(response: BaseRsp) {
        Log.d("GMacroProfileRepository", "resetFirmware: Response received: $response")
    }
}
