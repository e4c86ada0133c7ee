/*
 * Keeps one RowScope composable, built once as an untracked object value, that shows the localized
 * app-update button label and ignores its receiver.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import top.cydatec.android.client.R

internal object `ComposableSingletons$AppUpdateDialogKt` {
  val `lambda$-923840092`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -923840092,
    false,
  ) @Composable { _: RowScope ->
    Text(stringResource(R.string.text_app_update_button))
  } as Function3<RowScope, Composer, Int, Unit>
}
