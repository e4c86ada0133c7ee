/*
 * Walks the baseContext chain from a wrapped Context to the first Activity, throwing
 * IllegalStateException when the chain ends without one.
 */
package top.cydatec.android.client.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    error("no activity")
}
