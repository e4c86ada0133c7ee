package top.cydatec.android.client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Converts pixels to dp. For example, 90px at density 3.0 gives 30.dp.
 */
@Composable
fun Int.pxToDp(): Dp {
    val density = LocalDensity.current
    return with(density) {
        this@pxToDp.toDp()
    }
}

/**
 * Float overload.
 */
@Composable
fun Float.pxToDp(): Dp {
    val density = LocalDensity.current
    return with(density) {
        this@pxToDp.toDp()
    }
}
