/*
 * Converts an asynchronous vibration-test request into a Boolean result for a suspended coroutine.
 * response logs the reply only, and complete maps the final status to success and resumes the
 * continuation.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import com.quavetro.platform.kr.response.BaseRsp
import com.quavetro.platform.listener.CommunicateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Callback for vibrationTest operation
 */
internal class VibrationTestCallback(
    private val continuation: CancellableContinuation<Boolean>
) : CommunicateCallback<BaseRsp> {
    override fun response(response: BaseRsp) {
        Log.d("GMacroProfileRepository", "vibrationTest: Response received: $response")
    }

    override fun complete(status: Int) {
        Log.d("GMacroProfileRepository", "vibrationTest: Complete with status: $status")
        // Only status 0 counts as success, so a status of -1 resumes the caller with false and
        // nothing is thrown.
        val success = status == 0
        Log.d("GMacroProfileRepository", "vibrationTest: Success=$success")
        continuation.resume(success)
    }
}
