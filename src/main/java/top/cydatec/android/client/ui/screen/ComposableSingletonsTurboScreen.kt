/*
 * Keeps four stateless composable lambdas in one object so callers share a single instance of
 * each, showing the same notice, cancel, reset-confirmation and reset strings as the trigger
 * screen's set.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

object `ComposableSingletons$TurboScreenKt` {
  internal val `lambda$488443299`: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.text_notice))
  }

  /**
   * The RowScope receiver lets this and the reset label serve as row-scoped content, such as a
   * button body.
   */
  internal val `lambda$_1633120610`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.text_cancel))
  }

  internal val `lambda$_1597399516`: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.text_reset_confirm))
  }

  internal val `lambda$_1756402276`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.action_custom_reset), color = Color.Red)
  }
}
