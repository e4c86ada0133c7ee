/*
 * Stateless handler that only logs a warning when setMacroRocker is cancelled; the cause is
 * ignored.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log

internal object SetMacroRockerCancelHandler : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Log.w("GMacroProfileRepository", "setMacroRocker: Operation cancelled")
    }
}
