/*
 * Shows a blocking consent dialog until the user accepts the privacy terms, with the accepted flag
 * kept through PreferenceHelper so later compositions skip it. PrivacyDialog reads the flag into
 * Compose state and draws the dialog only while it is false. Agreeing writes the preference, flips
 * the state and then calls the caller's callback; disagreeing finishes the host activity. The body
 * text is an annotated string whose two tagged link spans are passed to ClickableTextWithLinks,
 * which maps a tap offset back to a tag and fires the matching callback.
 */
package top.cydatec.android.client.ui.components

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.utils.PreferenceHelper

/**
 * 隐私弹窗
 * 用于向用户展示隐私协议和隐私政策
 *
 * @param onClickPrivacy 点击隐私政策链接时的回调
 * @param onClickAgreement 点击用户协议链接时的回调
 * @param onClickAgree 点击同意按钮时的回调
 */
@Composable
fun PrivacyDialog(
    onClickPrivacy: () -> Unit = {},
    onClickAgreement: () -> Unit = {},
    onClickAgree: () -> Unit = {}
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // The preference is read once per context and held in state, so a change made to it elsewhere
    // is not seen until the context changes or the composable leaves and re-enters composition.
    val accepted = remember(context) { mutableStateOf(PreferenceHelper.isPrivacyPolicyAccepted(context)) }
    // 如果隐私政策未同意，显示弹窗
    if (!accepted.value) {
        // The dismiss request does nothing, so back presses and outside taps leave the dialog open
        // and only the two buttons can close it.
        AlertDialog(
            containerColor = Color.White,
            onDismissRequest = { },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(
                        containerColor = themeColor,
                        contentColor = Color.White
                    ),
                    onClick = remember(context, onClickAgree) {
                        {
                            // 标记隐私政策已同意
                            PreferenceHelper.setPrivacyPolicyAccepted(context, true)
                            // The preference is written before the state flips, so the stored flag
                            // is already set when recomposition removes the dialog and runs the
                            // callback's effects.
                            accepted.value = true
                            // 执行用户点击同意的回调
                            onClickAgree()
                        }
                    }
                ) {
                    ComposableSingletonsPrivacyDialog.agreeButtonContent(this)
                }
            },
            dismissButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(244, 245, 247),
                        contentColor = Color.DarkGray
                    ),
                    onClick = remember(activity) {
                        {
                            // The activity can be null, for example when hosted outside an
                            // activity, and then the tap does nothing and the dialog stays.
                            activity?.finish()
                        }
                    }
                ) {
                    ComposableSingletonsPrivacyDialog.disagreeButtonContent(this)
                }
            },
            title = {
                ComposableSingletonsPrivacyDialog.titleContent()
            },
            text = {
                // 构建带注解的字符串
                val annotatedString = buildAnnotatedString {
                    append(stringResource(R.string.text_privacy_permission_prefix))
                    // The annotation covers only text appended before the matching pop. If the
                    // prefix is 10 characters and the link text 6, the "agreement" range is
                    // offsets 10 to 16.
                    pushStringAnnotation(tag = "agreement", annotation = "file:///android_asset/user_agreement.html")
                    withStyle(style = SpanStyle(color = Color.Blue)) {
                        append(stringResource(R.string.text_user_service_agreement_link))
                    }
                    pop()
                    append(stringResource(R.string.text_privacy_permission_and))
                    // The tag strings here must match the ones looked up in
                    // ClickableTextWithLinks; a mismatch makes the link inert.
                    pushStringAnnotation(tag = "policy", annotation = "file:///android_asset/privacy_policy.html")
                    withStyle(style = SpanStyle(color = Color.Blue)) {
                        append(stringResource(R.string.text_privacy_policy_link))
                    }
                    pop()
                    append(stringResource(R.string.text_privacy_permission_suffix))
                }
                // 可点的文字，用于显示用户协议和隐私政策
                ClickableTextWithLinks(
                    annotatedString = annotatedString,
                    onClickPrivacy = onClickPrivacy,
                    onClickAgreement = onClickAgreement
                )
            }
        )
    }
}

/**
 * 可点文字，点击链接时触发对应回调。
 *
 * @param annotatedString 注解字符串
 * @param onClickPrivacy 点击隐私政策链接时的回调
 * @param onClickAgreement 点击用户协议链接时的回调
 */
@Composable
fun ClickableTextWithLinks(
    annotatedString: AnnotatedString,
    onClickPrivacy: () -> Unit = {},
    onClickAgreement: () -> Unit = {}
) {
    // The tap handler is remembered on the string and both callbacks, so a new lambda from the
    // caller rebuilds it.
    val context = LocalContext.current
    ClickableText(
        text = annotatedString,
        onClick = remember(annotatedString, onClickPrivacy, onClickAgreement) {
            { offset ->
                // 检查隐私政策链接
                annotatedString.getStringAnnotations(tag = "policy", start = offset, end = offset)
                    .firstOrNull()?.let {
                        // Only the tag picks the callback; the stored asset path is never read
                        // here, so the caller decides what to open.
                        onClickPrivacy()
                    }
                // 检查用户协议链接
                annotatedString.getStringAnnotations(tag = "agreement", start = offset, end = offset)
                    .firstOrNull()?.let {
                        // Both lookups run on every tap, but the two ranges do not overlap, so at
                        // most one callback fires, and a tap on plain text fires none.
                        onClickAgreement()
                    }
            }
        }
    )
}

/**
 * The preview shows the dialog only when the preference reads as not accepted, and uses the
 * default no-op callbacks.
 */
@Preview
@Composable
fun PrivacyDialogPreview() {
    PrivacyDialog()
}
