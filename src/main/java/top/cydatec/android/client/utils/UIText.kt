package top.cydatec.android.client.utils

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Text held by a view model or state without a Context; resolved when shown.
 */
sealed class UIText {
    data class StringResource(@StringRes val id: Int) : UIText()

    @Composable
    fun asString(): String = when (this) {
        is StringResource -> stringResource(id)
    }
}
