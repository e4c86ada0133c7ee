/*
 * Snapshot of a key being dragged: its data, top-left corner and touch offset.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.ui.geometry.Offset

internal data class ActiveDragState(
    val keyData: KeyButtonData,
    val topLeft: Offset,
    val touchOffset: Offset,
)
