/*
 * Renders a firmware-upgrade screen from the OTA view model's UI state: a card with the device
 * name, current version and release note, the device image, and one button whose action, colour
 * and label all follow that state. Tapping the button calls startOTAUpdate while neither success
 * nor error is set, and otherwise calls resetOTAState, so a finished or failed run has to be reset
 * before it can be started again. While isUpdating is true, a progress dialog that cannot be
 * dismissed covers the screen and the display is kept awake. Success and error changes are each
 * shown as a toast.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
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

@Composable
fun GMOTAScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: JoyMiOTAViewModel = hiltViewModel<JoyMiOTAViewModel>(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    // This runs on every recomposition, so the flag tracks isUpdating and the screen can sleep
    // again once the update stops.
    view.keepScreenOn = state.isUpdating
    // The string is resolved here because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutine.
    val updateSuccessfulText = stringResource(R.string.text_updating_successful)
    // The effect restarts only when updateSuccess changes, so the toast appears once per switch to
    // true. It also appears on first composition if the flag is already true.
    LaunchedEffect(state.updateSuccess) {
        if (state.updateSuccess) {
            Toast.makeText(context, updateSuccessfulText, Toast.LENGTH_SHORT).show()
        }
    }
    // Keyed on the message itself: a different message shows a new toast, but the same message
    // repeated does not, unless it becomes null in between.
    LaunchedEffect(state.updateError) {
        state.updateError?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
        }
    }

    // 更新进度弹窗
    if (state.isUpdating) {
        // The dismiss callback is empty and both dismiss options are off, so the user cannot close
        // the dialog; it goes away only when isUpdating becomes false.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            Box(
                modifier = Modifier
                    .widthIn(min = 200.dp, max = 280.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The lambda is read at draw time, and updateProgress is used as a 0 to 1
                    // fraction.
                    CircularProgressIndicator(
                        progress = { state.updateProgress },
                        modifier = Modifier.size(60.dp),
                        color = themeColor,
                        strokeWidth = 6.dp,
                        trackColor = Color(0xFFEEEEEE)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The fraction is scaled and rounded to a whole number, for example 0.456
                    // becomes 45.6 and is shown as "46%". The format uses the default locale.
                    Text(
                        text = "${String.format("%.0f", state.updateProgress * 100)}%",
                        color = Color(0xFF333333),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // When the view model supplies no status text, a generic warning string is
                    // shown instead.
                    Text(
                        text = state.updateStatus.ifEmpty { stringResource(R.string.text_updating_warning) },
                        color = Color(0xFF666666),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }

    IINETheme {
        Column(
            modifier = modifier
                .background(Color(0xFFF5F5F5))
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            AppBar(
                title = stringResource(R.string.text_title_firmware_upgrade),
                containerColor = Color(0xFFF5F5F5)
            ) { navController.navigateUp() }
            // Offsets move content without changing its measured size. The column is shifted 30dp,
            // the card 130dp and the button 150dp, and this 200dp bottom padding gives the scroll
            // area room for the shifted parts.
            Box(
                modifier = Modifier.fillMaxWidth().padding(bottom = 200.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Children are stacked in order, so the image draws over the card. Because the
                    // card is pushed down by 130dp, the centred image overlaps the card's top
                    // part.
                    Box {
                        Box(
                            modifier = Modifier.offset(y = 130.dp).size(300.dp)
                                .clip(RoundedCornerShape(15.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The text block sits at the bottom of the 300dp card and is lifted
                            // 80dp, keeping it below the image that overlaps the card's upper
                            // area.
                            Column(
                                modifier = Modifier.padding(bottom = 80.dp).align(Alignment.BottomCenter),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = state.name,
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // A 1dp by 9dp grey bar acts as a divider between the name and
                                    // the version.
                                    Box(
                                        modifier = Modifier.size(width = 1.dp, height = 9.dp)
                                            .background(Color(0xFF959595))
                                    )
                                    Text(
                                        text = "${stringResource(R.string.text_current_version)} v${state.version}",
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = state.releaseNote,
                                    color = Color(0xFF999999),
                                    fontSize = 12.sp
                                )
                            }
                        }
                        Image(
                            painter = painterResource(state.deviceImageId),
                            contentDescription = null,
                            modifier = Modifier.width(250.dp).align(Alignment.Center)
                        )
                    }
                    // The click branch matches the label: the "complete" and "retry" states both
                    // reset, and only the plain state starts an update. The start call receives
                    // the composition's context. The button is enabled only when hasUpdate is true
                    // and no update is running, so the reset branch works only while hasUpdate
                    // stays true.
                    Button(
                        onClick = {
                            if (!state.updateSuccess && state.updateError == null) {
                                viewModel.startOTAUpdate(context)
                            } else {
                                viewModel.resetOTAState()
                            }
                        },
                        modifier = Modifier.width(220.dp).offset(y = 150.dp),
                        enabled = state.hasUpdate && !state.isUpdating,
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when {
                                // Success is checked first, so green wins over orange if both
                                // success and an error are set.
                                state.updateSuccess -> Color(0xFF4CAF50)
                                state.updateError != null -> Color(0xFFFF9800)
                                else -> themeColor
                            },
                            disabledContainerColor = themeColor.copy(alpha = 0.3f)
                        )
                    ) {
                        // The label uses the same order as the colour: success, then error, then
                        // available update. The last branch, "latest version", is shown on a
                        // disabled button because hasUpdate is false there.
                        val buttonText = when {
                            state.updateSuccess -> stringResource(R.string.text_upgrade_complete)
                            state.updateError != null -> stringResource(R.string.text_retry_upgrade)
                            state.hasUpdate -> stringResource(R.string.text_found_new_version)
                            else -> stringResource(R.string.text_lastest_version)
                        }
                        Text(
                            text = buttonText,
                            color = Color.White,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GMOTAScreenPreview() {
    val context = LocalContext.current
    // Only the NavController is built by hand; the view model still comes from the default
    // hiltViewModel argument.
    GMOTAScreen(navController = NavController(context))
}
