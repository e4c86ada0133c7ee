/*
 * Turns a boolean apply result into a short toast whose text is either the success or the failure
 * string given at construction.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast for apply operation result.
 */
internal class ApplyResultToast(
    private val applySuccessText: String,
    private val applyFailText: String,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // A false result selects applyFailText.
        val message = if (success) applySuccessText else applyFailText
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
