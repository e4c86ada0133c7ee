package top.cydatec.android.client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity

/**
 * Returns a plain dp value. For example, 90px at density 3.0 gives 30f.
 */
@Composable
fun Int.pxToDp(): Float {
    val density = LocalDensity.current
    return with(density) {
        this@pxToDp.toDp().value
    }
}

/**
 * Float overload.
 */
@Composable
fun Float.pxToDp(): Float {
    val density = LocalDensity.current
    return with(density) {
        this@pxToDp.toDp().value
    }
}
