/*
 * Holds shared composable lambdas for the full-screen drag overlay: white labels for advanced
 * features and for removing a button, plus one empty box-scoped block.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import top.cydatec.android.client.R

internal object ComposableSingletonsFullScreenDragOverlayKt {
  /**
   * The text is always white, whatever the theme.
   */
  internal val `lambda$-842621182`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.text_advanced_features),
      color = Color.White,
    )
  }

  /**
   * Draws nothing, leaving any BoxScope slot it fills without content.
   */
  internal val `lambda$-1451548041`: @Composable BoxScope.() -> Unit = {
  }

  /**
   * Like the advanced-features label, but shows text_remove_button.
   */
  internal val `lambda$1098678777`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.text_remove_button),
      color = Color.White,
    )
  }
}
