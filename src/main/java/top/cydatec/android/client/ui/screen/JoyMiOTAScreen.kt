/*
 * Shows the firmware upgrade screen for one device, drawn entirely from the JoyMiOTAViewModel's
 * uiState flow: name, version, release note and device image come from that state. A single button
 * starts an update, or resets the state once an attempt has finished. While isUpdating is true,
 * the screen stays on and a dialog that cannot be dismissed shows a circular indicator bound to
 * updateProgress. Changes to updateSuccess and updateError are reported as toasts. The button's
 * action, color and label are each chosen from the same fields, checking success first, then
 * error, then hasUpdate.
 */
package top.cydatec.android.client.ui.screen

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.JoyMiOTAViewModel

/**
 * navController is used only for the back arrow through navigateUp. viewModel defaults to the
 * Hilt-provided instance, so callers normally pass only navController.
 */
@Composable
fun JoyMiOTAScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: JoyMiOTAViewModel = hiltViewModel()
) {
    // Collection stops while the lifecycle is below STARTED. Each new state value recomposes the
    // screen, which also updates keepScreenOn and shows or removes the dialog.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The same context is used for the toasts and passed to startOTAUpdate.
    val context = LocalContext.current

    // 升级期间保持屏幕常亮
    LocalView.current.keepScreenOn = uiState.isUpdating

    // 升级成功提示
    val updateSuccessTips = stringResource(R.string.text_updating_successful)
    // The effect restarts only when updateSuccess changes value, so the toast appears once on the
    // change to true, not on every recomposition. The message is resolved outside the effect
    // because stringResource is composable and cannot be called inside the coroutine.
    LaunchedEffect(uiState.updateSuccess) {
        if (uiState.updateSuccess) {
            Toast.makeText(context, updateSuccessTips, Toast.LENGTH_SHORT).show()
        }
    }

    // 升级失败提示
    LaunchedEffect(uiState.updateError) {
        // The value is copied into a local so it can be smart-cast to non-null. The delegated
        // uiState property cannot be smart-cast. Because the key is the error value itself, a
        // different error message shows a new toast.
        val updateError = uiState.updateError
        if (updateError != null) {
            Toast.makeText(context, updateError, Toast.LENGTH_LONG).show()
        }
    }

    // OTA 更新进度弹窗
    if (uiState.isUpdating) {
        // The dialog exists only while isUpdating is true and closes when the state turns false.
        // Back press and outside taps are disabled and onDismissRequest does nothing, so the user
        // cannot hide the progress during an update.
        Dialog(
            onDismissRequest = { /* 不可关闭 */ },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            // Capping the width at 150dp makes the warning text wrap onto several centered lines
            // instead of stretching the dialog.
            Box(
                modifier = Modifier
                    .widthIn(max = 150.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The progress lambda is read when drawing, so a progress change does not
                // recompose the whole column. The indicator maps 0f to an empty ring and 1f to a
                // full ring.
                Column(
                    modifier = Modifier.padding(vertical = 10.dp, horizontal = 0.dp)
                ) {
                    // 圆形进度条
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        progress = { uiState.updateProgress },
                        color = themeColor,
                        trackColor = Color(0xFFEEEEEE)
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // 警告文本
                    Text(
                        text = stringResource(R.string.text_updating_warning),
                        fontSize = 13.sp,
                        color = Color(0xFF333333),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // The dialog above sits outside this theme wrapper, so its colors are all given explicitly.
    IINETheme {
        // fillMaxSize fixes the column to the screen, and verticalScroll inside it lets the taller
        // content scroll.
        Column(
            modifier = modifier
                .background(color = Color(0xFFF5F5F5))
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {
            // App Bar
            AppBar(
                title = stringResource(R.string.text_title_firmware_upgrade),
                containerColor = Color(0xFFF5F5F5),
                onBack = { navController.navigateUp() }
            )

            // offset moves content when drawn without changing its measured size. The card
            // (shifted 30 + 130dp) and the button (shifted 150dp) would therefore spill past the
            // scroll range. This bottom padding adds room so they can still be scrolled into view.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 200.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // 主内容
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 设备卡片
                    Box(
                        modifier = Modifier,
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 设备信息背景板
                        Box(
                            modifier = Modifier
                                .offset(y = 130.dp)
                                .size(300.dp)
                                .clip(RoundedCornerShape(15.dp))
                                .background(Color.White)
                        ) {
                            // The card box takes its 300x300dp size from the board, and the image
                            // is centered in it. The image center sits at y 150dp and spans
                            // roughly 25–275dp, while the board is drawn at 130–430dp. The image
                            // therefore overlaps the top of the board, so the text is anchored to
                            // the board's bottom with 80dp padding to stay below the picture.
                            Column(
                                modifier = Modifier
                                    .padding(bottom = 80.dp)
                                    .align(Alignment.BottomCenter),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Lays out the device name, a thin divider and the current version
                                // on one centered line.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = uiState.name,
                                        fontSize = 16.sp,
                                        color = Color(0xFF333333),
                                        fontWeight = FontWeight.Bold
                                    )

                                    // A 1x9dp grey bar serves as a vertical divider between the
                                    // name and the version.
                                    Box(
                                        modifier = Modifier
                                            .size(
                                                width = 1.dp,
                                                height = 9.dp,
                                            )
                                            .background(Color(0xFF959595))
                                    )

                                    // 版本号
                                    if (uiState.version.isNotEmpty()) {
                                        // The version appears only when it is non-empty. It is the
                                        // localized label followed by " v" and the raw version
                                        // string. The divider is drawn even when the version is
                                        // hidden.
                                        Text(
                                            text = stringResource(R.string.text_current_version) +
                                                    " v" + uiState.version,
                                            fontSize = 16.sp,
                                            color = Color(0xFF333333),
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }

                                // Separates the name line from the release note, which may be
                                // empty and then takes no visible space.
                                Spacer(Modifier.height(10.dp))

                                // 更新日志
                                Text(
                                    text = uiState.releaseNote,
                                    fontSize = 12.sp,
                                    color = Color(0xFF999999)
                                )
                            }
                        }

                        // 设备
                        Image(
                            modifier = Modifier
                                .width(250.dp)
                                .heightIn(max = 250.dp)
                                .align(Alignment.Center),
                            painter = painterResource(id = uiState.deviceImageId),
                            contentDescription = null
                        )
                    }

                    // 升级按钮
                    Button(
                        modifier = Modifier
                            .width(220.dp)
                            .offset(y = 150.dp),
                        onClick = {
                            if (!uiState.updateSuccess && uiState.updateError == null) {
                                // The button starts an update only when no attempt has finished
                                // yet. After a success or an error, a tap calls resetOTAState
                                // instead, and the state it leaves decides the next label. The
                                // button is enabled only while hasUpdate is true and no update is
                                // running.
                                viewModel.startOTAUpdate(context)
                            } else {
                                viewModel.resetOTAState()
                            }
                        },
                        enabled = uiState.hasUpdate && !uiState.isUpdating,
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when {
                                // Success takes priority over error if both are set: green for
                                // success, orange for error, otherwise the theme color. A disabled
                                // button uses the theme color at 30% alpha.
                                uiState.updateSuccess -> Color(0xFF4CAF50)
                                uiState.updateError != null -> Color(0xFFFF9800)
                                else -> themeColor
                            },
                            disabledContainerColor = themeColor.copy(alpha = 0.3f)
                        )
                    ) {
                        // The label follows the same order as the color. The final "latest
                        // version" branch is reached only when hasUpdate is false, which also
                        // disables the button.
                        val updateText = when {
                            uiState.updateSuccess -> stringResource(R.string.text_upgrade_complete)

                            uiState.updateError != null -> stringResource(R.string.text_retry_upgrade)

                            uiState.hasUpdate -> stringResource(R.string.text_found_new_version)

                            else -> stringResource(R.string.text_lastest_version)
                        }
                        // White 13sp text is used for every label, on both the colored and the
                        // faded disabled background.
                        Text(
                            text = updateText,
                            fontSize = 13.sp,
                            color = Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the screen in the IDE preview with system UI. The NavController is built directly from
 * the preview context, with no navigation graph attached.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun JoyMiOTAScreenPreview() {
    val context = LocalContext.current
    JoyMiOTAScreen(navController = NavController(context))
}
