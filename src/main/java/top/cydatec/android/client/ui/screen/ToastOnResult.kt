/*
 * Acts as a flow collector that shows a short toast for each Boolean emitted: one text for true,
 * the other for false.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ToastOnResult(
    private val context: Context,
    private val successToastText: String,
    private val failedToastText: String
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Toast.makeText(
            context,
            if (value) successToastText else failedToastText,
            Toast.LENGTH_SHORT
        ).show()
    }
}
