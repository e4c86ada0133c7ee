/*
 * Holds four fixed composable lambdas as properties of one object, so each is created once and
 * reused instead of rebuilt on every recomposition; each only emits a Text read from a string
 * resource.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

object `ComposableSingletons$TriggerScreenKt` {
  internal val `lambda$_218399661`: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.text_notice))
  }

  internal val `lambda$_1949405192`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.text_cancel))
  }

  internal val `lambda$_1255516238`: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.text_reset_confirm))
  }

  /**
   * Red colouring sets this reset label apart from the plain cancel text.
   */
  internal val `lambda$124827962`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.action_custom_reset), color = Color.Red)
  }
}
