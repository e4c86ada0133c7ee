/*
 * Adapts the queryMapperSettingHandleKey callback to a suspended coroutine that waits for a
 * MapperSettingRsp. A nonzero status from complete cancels the continuation with an exception.
 * Status 0 does nothing there, so the coroutine continues only when response resumes it with the
 * received object.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import com.quavetro.platform.kr.response.MapperSettingRsp
import com.quavetro.platform.listener.CommunicateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class QueryMapperSettingHandleKeyCallback(private val continuation: CancellableContinuation<MapperSettingRsp>) :
    CommunicateCallback<MapperSettingRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryMapperSettingHandleKey: Complete with status: $status"
        )
        if (status != 0) {
            Log.e(
                "GMacroProfileRepository",
                "queryMapperSettingHandleKey: Failed with status: $status"
            )
            continuation.cancel(Exception("Failed to query mapper setting handle key with status: $status"))
        }
    }

    override fun response(response: MapperSettingRsp) {
        Log.d("GMacroProfileRepository", "queryMapperSettingHandleKey: Response received: $response")
        // This is the only call that hands a value back; it does not check the status, which
        // complete handles on its own.
        continuation.resume(response)
    }
}
