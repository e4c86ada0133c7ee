/*
 * Stateless handler that only logs a warning when setMacroBurst is cancelled; the cause is
 * ignored.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

internal object SetMacroBurstCancelHandler : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Log.w("GMacroProfileRepository", "setMacroBurst: Operation cancelled")
    }
}
