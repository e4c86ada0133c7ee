/*
 * Keeps four composable lambdas that are each built once and then reused, and each one draws a
 * single Text from a string resource: a notice, a reset confirmation, a red reset action and a
 * cancel action. The Function2 values take a Composer and an Int of change flags. The Function3
 * values also take a RowScope receiver, so they fit where row content is expected.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

/**
 * Each composableLambdaInstance result is cast to a plain function type, and this suppresses the
 * warning for that cast.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$JoyMiKeyChangeScreenKt` {

  /**
   * The key identifies this lambda's group in the composition, so each instance in this object has
   * a distinct key.
   */
  internal val `lambda$-1109980159`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -1109980159,
    tracked = false,
    block = @Composable {
      Text(
          text = stringResource(R.string.text_notice),
          )
    },
    ) as Function2<Composer, Int, Unit>

  internal val `lambda$-2147096736`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -2147096736,
    tracked = false,
    block = @Composable {
      Text(
          text = stringResource(R.string.text_reset_confirm),
          )
    },
    ) as Function2<Composer, Int, Unit>

  /**
   * The RowScope receiver is not used inside the block. It only gives the lambda the shape that
   * row content requires.
   */
  internal val `lambda$-766752536`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = -766752536,
    tracked = false,
    block = @Composable fun RowScope.() {
      // Color.Red marks the reset action, while the cancel text keeps the default color.
      Text(
          text = stringResource(R.string.action_custom_reset),
          color = Color.Red,
          )
    },
    ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1453981606`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 1453981606,
    tracked = false,
    block = @Composable fun RowScope.() {
      Text(
          text = stringResource(R.string.text_cancel),
          )
    },
    ) as Function3<RowScope, Composer, Int, Unit>
}
