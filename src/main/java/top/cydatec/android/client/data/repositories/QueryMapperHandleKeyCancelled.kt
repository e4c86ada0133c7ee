/*
 * Cancellation handler that ignores its Throwable cause and just logs a warning for the mapper
 * query.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

internal object QueryMapperHandleKeyCancelled : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Log.w(
            "GMacroProfileRepository",
            "queryMapperHandleKey: Operation cancelled"
        )
    }
}
