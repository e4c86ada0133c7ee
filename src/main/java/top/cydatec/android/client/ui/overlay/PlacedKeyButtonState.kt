package top.cydatec.android.client.ui.overlay

import androidx.compose.ui.geometry.Offset

/**
 * If not given, range, sensitivity and attribute default to 150, 3 and 1.
 */
internal data class PlacedKeyButtonState(
    val keyData: KeyButtonData,
    val topLeft: Offset,
    val range: Int = 150,
    val sensitivity: Int = 3,
    val attribute: Int = 1,
)
