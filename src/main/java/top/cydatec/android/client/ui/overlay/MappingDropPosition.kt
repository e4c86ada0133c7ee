package top.cydatec.android.client.ui.overlay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Keeps the button inside the screen and moves it below the handle when it would cover it.
fun constrainMappingDrop(
    topLeft: Offset,
    buttonSize: Float,
    screen: Rect,
    handle: Rect,
    gap: Float,
): Offset {
    // Clamp the max to at least the min, or coerceIn throws when the button is larger than the
    // screen.
    val maxX = (screen.right - buttonSize).coerceAtLeast(screen.left)
    val maxY = (screen.bottom - buttonSize).coerceAtLeast(screen.top)
    val unblocked = Offset(
        x = topLeft.x.coerceIn(screen.left, maxX),
        y = topLeft.y.coerceIn(screen.top, maxY),
    )
    if (!mappingButtonOverlaps(unblocked, buttonSize, handle)) return unblocked

    return Offset(
        x = unblocked.x,
        y = (handle.bottom + gap).coerceIn(screen.top, maxY),
    )
}

/**
 * The comparisons are strict, so edges that only touch do not count as overlap.
 */
fun mappingButtonOverlaps(topLeft: Offset, buttonSize: Float, bounds: Rect): Boolean {
    return topLeft.x < bounds.right &&
        topLeft.x + buttonSize > bounds.left &&
        topLeft.y < bounds.bottom &&
        topLeft.y + buttonSize > bounds.top
}
