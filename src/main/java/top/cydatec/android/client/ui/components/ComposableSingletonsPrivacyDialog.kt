/*
 * Holds composable lambdas for a privacy dialog, namely its title text and agree and disagree
 * button labels, each reading a string resource when composed; the button lambdas use RowScope
 * receivers, matching button content slots.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

/**
 * Each lambda is created once as an object property, so every caller reuses the same instance.
 */
internal object ComposableSingletonsPrivacyDialog {
  // 同意按钮内容
  val agreeButtonContent: @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.text_agree))
      }

  // 不同意按钮内容
  val disagreeButtonContent: @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.text_disagree))
      }

  // 对话框标题
  val titleContent: @Composable () -> Unit =
      {
        Text(stringResource(R.string.text_privacy_permission_title))
      }
}
