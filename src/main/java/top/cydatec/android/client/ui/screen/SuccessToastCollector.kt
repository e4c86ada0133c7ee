/*
 * Shows one short toast for each emitted message; a null emission falls back to successText, so
 * null means plain success.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

private class SuccessToastCollector(
    private val context: Context,
    private val successText: String,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        Toast.makeText(context, value ?: successText, Toast.LENGTH_SHORT).show()
    }
}
