/*
 * Links a platform callback to a suspended coroutine that yields the mapper support response or
 * null. Unlike the other query callbacks, failure is soft: the continuation is nullable, and a
 * non-zero status produces null instead of an exception. Callers must therefore handle a missing
 * result, while a successful payload still arrives through response().
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.kr.response.MapperSupportRsp
import com.quavetro.platform.listener.CommunicateCallback

import kotlinx.coroutines.CancellableContinuation

class QueryMapperHandleKeyCallback(
    private val continuation: CancellableContinuation<MapperSupportRsp?>
) : CommunicateCallback<MapperSupportRsp> {
    override fun complete(status: Int) {
        Log.d(
            "GMacroProfileRepository",
            "queryMapperHandleKey: Complete with status: $status"
        )
        // Status 0 leaves resumption to response(). Any other value, for example 5, takes this
        // branch and is logged as a warning only.
        if (status != 0) {
            Log.w(
                "GMacroProfileRepository",
                "queryMapperHandleKey: Failed with status: $status"
            )
            // A failed query resumes with null instead of cancelling
            continuation.resumeWith(Result.success(null))
        }
    }

    override fun response(mapperSupportRsp: MapperSupportRsp) {
        Log.d(
            "GMacroProfileRepository",
            "queryMapperHandleKey: Response received: $mapperSupportRsp"
        )
        // Log supportEvent details if available
        val supportEvent = mapperSupportRsp.supportEvent
        if (supportEvent != null) {
            // A null values list counts as 0, so the size logged is never read from null.
            val valuesCount = supportEvent.getValues()?.size ?: 0
            Log.d(
                "GMacroProfileRepository",
                "queryMapperHandleKey: Support event received with values count: $valuesCount"
            )
        }
        continuation.resumeWith(Result.success(mapperSupportRsp))
    }
}
