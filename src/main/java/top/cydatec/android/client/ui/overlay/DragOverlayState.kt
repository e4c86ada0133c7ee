package top.cydatec.android.client.ui.overlay

/**
 * Each field defaults to empty, so DragOverlayState() holds nothing to show.
 */
internal data class DragOverlayState(
    val activeDrag: ActiveDragState? = null,
    val placedButtons: List<PlacedKeyButtonState> = emptyList(),
    val contextMenu: OverlayContextMenuState? = null,
)
