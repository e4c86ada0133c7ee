/*
 * Shows a device's firmware upgrade screen, driven by the state exposed by DeviceOTAViewModel. The
 * composable collects uiState, renders the device image, name, version and release note, and
 * enables the upgrade button only when hasUpdate is true; tapping it calls startOTAUpdate with the
 * current context. While isUpdating is true, a dialog that cannot be dismissed shows progress and
 * the screen is kept awake. Success and error changes in the state surface as toasts through
 * LaunchedEffect blocks keyed on those fields.
 */
package top.cydatec.android.client.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import top.cydatec.android.client.ui.viewmodel.DeviceOTAViewModel
import androidx.compose.ui.unit.dp

@Composable
fun DeviceOtaScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: DeviceOTAViewModel = hiltViewModel()
) {
    // The collection pauses when the lifecycle drops below STARTED, and each new state value
    // recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    // This runs on every recomposition, so the flag follows the state: the display stays on during
    // an update and is released once isUpdating turns false.
    view.keepScreenOn = uiState.isUpdating

    // The string is resolved here because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutine.
    val updatingSuccessTip = stringResource(R.string.text_updating_successful)
    // The effect restarts only when updateSuccess changes value, so a success that stays true
    // across recompositions shows one toast, not one per frame.
    LaunchedEffect(key1 = uiState.updateSuccess) {
        if (uiState.updateSuccess) {
            Toast.makeText(context, updatingSuccessTip, Toast.LENGTH_SHORT).show()
        }
    }

    // The effect is keyed on the message itself. A different message shows a new toast, but an
    // identical message repeated in the state does not. Null or blank messages show nothing.
    LaunchedEffect(key1 = uiState.updateError) {
        uiState.updateError?.let {
            if (it.isNotBlank()) {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        }
    }

    if (uiState.isUpdating) {
        // With an empty onDismissRequest and both dismiss flags off, neither back nor an outside
        // tap closes the dialog. It goes away only when isUpdating becomes false.
        Dialog(
            onDismissRequest = {},
            DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            Box(
                modifier = Modifier
                    .widthIn(max = 150.dp)
                    .background(Color.White, shape = RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The progress is read through a lambda and drawn as a fraction of the ring.
                    // For example, 0.5 fills half the circle.
                    CircularProgressIndicator(
                        progress = { uiState.updateProgress },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = themeColor,
                        trackColor = Color(0xFFEEEEEE)
                    )

                    Spacer(Modifier.height(8.dp))

                    Text(
                        text = stringResource(R.string.text_updating_warning),
                        color = Color(0xFF333333),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // The update dialog above is composed outside this theme block, which is why its colours are
    // all given explicitly.
    IINETheme {
        Column(
            modifier = modifier
                .background(color = Color(0xFFF5F5F5))
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            AppBar(
                title = stringResource(R.string.text_title_firmware_upgrade),
                containerColor = Color(0xFFF5F5F5),
                onBack = { navController.navigateUp() })


            // The offset modifiers below move drawing without changing measured size. The card
            // (130dp) and button (150dp) therefore draw past their layout slots, and this bottom
            // padding keeps that overflow inside the scrollable area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 200.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The Box takes the card's 300dp measured size, and the 250dp-wide image is
                    // centred on it. Because the card is drawn 130dp lower, the image overlaps the
                    // card's top edge.
                    Box(modifier = Modifier) {
                        Box(
                            modifier = Modifier
                                .offset(y = 130.dp)
                                .size(300.dp)
                                .clip(RoundedCornerShape(15.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Device details are anchored to the card's bottom, 80dp above its
                            // edge, so they sit below the overlapping image.
                            Column(
                                modifier = Modifier
                                    .padding(bottom = 80.dp)
                                    .align(Alignment.BottomCenter),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {

                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = uiState.name,
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // A 1dp by 9dp grey bar that separates the name from the
                                    // version.
                                    Box(
                                        modifier = Modifier
                                            .size(width = 1.dp, height = 9.dp)
                                            .background(Color(0xFF959595))
                                    )
                                    // A "v" is prepended to the raw version. For example, version
                                    // "1.2.0" shows as the label followed by "v1.2.0".
                                    Text(
                                        text = "${stringResource(R.string.text_current_version)} v${uiState.version}",
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = uiState.releaseNote,
                                    color = Color(0xFF999999),
                                    fontSize = 12.sp
                                )
                            }
                        }
                        // With a null content description, accessibility services treat the image
                        // as decorative. deviceImageId has to name a drawable resource for
                        // painterResource to load.
                        Image(
                            painterResource(id = uiState.deviceImageId),
                            null,
                            modifier = Modifier
                                .width(250.dp)
                                .align(Alignment.Center)
                        )
                    }
                    // The button is clickable only when hasUpdate is true. The 150dp offset draws
                    // it below the card without moving it in layout.
                    Button(
                        onClick = {
                            viewModel.startOTAUpdate(context)
                        },
                        modifier = Modifier
                            .width(220.dp)
                            .offset(y = 150.dp),
                        enabled = uiState.hasUpdate,
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = themeColor,
                            disabledContainerColor = themeColor.copy(alpha = 0.3f)
                        )
                    ) {
                        // The label also acts as the status line: it shows the new-version text
                        // when an update exists. Otherwise it shows the latest-version text on the
                        // disabled button.
                        Text(
                            text = stringResource(if (uiState.hasUpdate) R.string.text_found_new_version else R.string.text_lastest_version),
                            color = Color.White,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    }
}


/**
 * A design-time preview of the screen.
 */
@Preview
@Composable
fun DeviceOtaScreenPreview() {
    val context = LocalContext.current
    // Only a NavController built from the preview context is passed, so the view model comes from
    // the default hiltViewModel parameter.
    DeviceOtaScreen(
        navController = NavController(context),
    )
}
