/*
 * Supplies the fixed text for two confirmation dialogs, one for resetting custom settings and one
 * for initializing the device, plus labels for the gyroscope-reset and controller-initialize
 * buttons. Each composable reads one string resource and shows it with Text, sometimes with a
 * fixed color or size. The top-level lambdas below wrap these composables in the shapes that slots
 * expect: a plain lambda for titles and bodies, and a RowScope receiver for button content. Each
 * val holds one lambda instance that is reused on every recomposition.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R

/**
 * 提示标题文本。
 */
@Composable
internal fun NoticeTitle() {
    Text(
        text = stringResource(id = R.string.text_notice),
    )
}

/**
 * 重置确认弹窗的标题文本。
 */
@Composable
internal fun CustomResetNoticeTitle() {
    // Uses the same resource as NoticeTitle and DeviceResetNoticeTitle, so editing text_notice
    // changes all three titles.
    Text(
        text = stringResource(id = R.string.text_notice),
    )
}

/**
 * 重置确认弹窗的正文。
 */
@Composable
internal fun CustomResetNoticeText() {
    Text(text = stringResource(id = R.string.text_reset_confirm))
}

/**
 * 重置确认按钮文本，红色显示。
 */
@Composable
internal fun RowScope.CustomResetResetButtonText(): Unit {
    // The RowScope receiver is not used in the body; it only lets this be called where a RowScope
    // is in scope, such as button content.
    Text(
        text = stringResource(id = R.string.action_custom_reset),
        color = Color.Red,
    )
}

/**
 * 重置确认弹窗的取消按钮文本。
 */
@Composable
internal fun RowScope.CustomResetCancelButtonText(): Unit {
    Text(
        text = stringResource(id = R.string.text_cancel),
    )
}

/**
 * 设备初始化提示弹窗标题。
 */
@Composable
internal fun DeviceResetNoticeTitle() {
    Text(
        text = stringResource(id = R.string.text_notice),
    )
}

/**
 * 设备初始化确认按钮文本，红色显示。
 */
@Composable
internal fun DeviceResetConfirmButtonText(): Unit {
    // Unlike the custom-reset confirm label, this has no RowScope receiver, so it can be called
    // from any composable scope.
    Text(
        text = stringResource(id = R.string.text_initialize),
        color = Color.Red,
    )
}

/**
 * 设备初始化提示正文。
 */
@Composable
internal fun DeviceResetNoticeText() {
    Text(text = stringResource(id = R.string.text_initialize_device_tip))
}

/**
 * 设备初始化弹窗的取消按钮文本。
 */
@Composable
internal fun DeviceResetCancelButtonText(): Unit {
    Text(
        text = stringResource(id = R.string.text_cancel),
    )
}

/**
 * 空内容占位。
 */
@Composable
internal fun EmptyContentPlaceholder() {
}

/**
 * 陀螺仪重置按钮文本。
 */
@Composable
internal fun ResetControllerButtonText(): Unit {
    // Uses the same white, 13sp, medium-weight style as InitializeControllerButtonText, so change
    // both together to keep the buttons matching.
    Text(
        text = stringResource(id = R.string.text_reset_gyroscope),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * 控制器初始化按钮文本。
 */
@Composable
internal fun InitializeControllerButtonText(): Unit {
    Text(
        text = stringResource(id = R.string.text_initialize_controller),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * These backtick names break the standard function-naming lint rule, so each declaration
 * suppresses it.
 */
@Suppress("ktlint:standard:function-naming")
val `lambda-454783920`: @Composable () -> Unit = @Composable {
  NoticeTitle()
}

/**
 * The RowScope receiver matches button content slots; the receiver is passed implicitly and the
 * wrapped function ignores it.
 */
@Suppress("ktlint:standard:function-naming")
val `lambda-585352178`: @Composable RowScope.() -> Unit = @Composable {
  CustomResetResetButtonText()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-927031092`: @Composable RowScope.() -> Unit = @Composable {
  CustomResetCancelButtonText()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-284614695`: @Composable () -> Unit = @Composable {
  CustomResetNoticeTitle()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-113775238`: @Composable () -> Unit = @Composable {
  CustomResetNoticeText()
}

/**
 * Wraps a function without a RowScope receiver, which is valid because a RowScope lambda can call
 * any composable.
 */
@Suppress("ktlint:standard:function-naming")
val `lambda-1561214287`: @Composable RowScope.() -> Unit = @Composable {
  DeviceResetConfirmButtonText()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-1219535373`: @Composable RowScope.() -> Unit = @Composable {
  DeviceResetCancelButtonText()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-1863786136`: @Composable () -> Unit = @Composable {
  DeviceResetNoticeTitle()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-2034625593`: @Composable () -> Unit = @Composable {
  DeviceResetNoticeText()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-1782569869`: @Composable RowScope.() -> Unit = @Composable {
  ResetControllerButtonText()
}

@Suppress("ktlint:standard:function-naming")
val `lambda-983928041`: @Composable RowScope.() -> Unit = @Composable {
  InitializeControllerButtonText()
}

/**
 * EmptyContentPlaceholder emits nothing, so this lambda fills a required slot without drawing any
 * UI.
 */
@Suppress("ktlint:standard:function-naming")
val `lambda-322267305`: @Composable () -> Unit = @Composable {
  EmptyContentPlaceholder()
}
