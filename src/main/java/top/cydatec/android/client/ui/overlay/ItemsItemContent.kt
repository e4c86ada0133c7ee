/*
 * Renders each KeyButtonData of a lazy grid as a KeyButton and passes the drag callbacks straight
 * through; the drag state fixed at construction sets each button's flags.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

internal class ItemsItemContent(
    private val items: List<KeyButtonData>,
    private val activeKeyValue: Int?,
    private val isDragging: Boolean,
    private val onStartDrag: (KeyButtonData, Offset, Offset) -> Unit,
    private val onDrag: (Offset) -> Unit,
    private val onEndDrag: () -> Unit,
    private val onCancelDrag: () -> Unit,
) {
    /**
     * An item is active only if activeKeyValue is non-null and equals its keyValue. Example: with
     * activeKeyValue 4 while dragging, the key-4 button gets isEnabled false and isInGrid true;
     * every other button gets true and false.
     */
    val content: @Composable LazyGridItemScope.(index: Int) -> Unit = { index ->
        val keyButton = items[index]

        // Identify item by keyValue
        val keyValue = keyButton.keyValue
        val isActive = activeKeyValue != null && keyValue == activeKeyValue

        KeyButton(
            keyButton = keyButton,
            isEnabled = !isActive, // Disable the item being dragged
            isInGrid = !isDragging || isActive, // False while another item is being dragged
            onDragStart = onStartDrag,
            onDrag = onDrag,
            onDragEnd = onEndDrag,
            onDragCancel = onCancelDrag,
            modifier = Modifier.wrapContentSize(),
        )
    }
}
