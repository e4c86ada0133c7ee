package top.cydatec.android.client.ui.overlay

import androidx.compose.ui.geometry.Offset

/**
 * Pairs the button the menu acts on with the menu's anchor offset.
 */
internal data class OverlayContextMenuState(
    val button: PlacedKeyButtonState,
    val anchor: Offset,
)
