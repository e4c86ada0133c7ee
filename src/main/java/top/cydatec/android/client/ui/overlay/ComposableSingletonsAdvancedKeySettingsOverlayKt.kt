/*
 * Holds shared composable lambdas for the advanced key settings overlay: a close icon plus cancel
 * and save labels. Each lambda reads its text from string resources when composed, so the text
 * follows the device locale.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import top.cydatec.android.client.R

internal object ComposableSingletonsAdvancedKeySettingsOverlayKt {
  /**
   * The close icon's content description comes from text_close, so accessibility services can
   * announce it.
   */
  internal val `lambda$1981359766`: @Composable () -> Unit = {
    Icon(
      Icons.Default.Close,
      stringResource(R.string.text_close),
    )
  }

  /**
   * The RowScope receiver lets this label fill a row-based slot such as a button's content.
   */
  internal val `lambda$-1073636320`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.text_cancel),
    )
  }

  /**
   * Same shape as the cancel label, showing text_save instead.
   */
  internal val `lambda$1294651362`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.text_save),
    )
  }
}
