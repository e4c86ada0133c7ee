/*
 * Shows the screen that asks for Bluetooth permissions, then scans for and connects to the device
 * the view model has selected. On first composition it starts the permission request and, after
 * 150 ms, shows an explanation banner at the top. The permission result hides that banner and
 * cancels its pending job. A denial reports failure to the view model and may offer a dialog that
 * opens the app's system settings. A grant hands the selected device to
 * CommonBluetoothManager.scanAndConnectDevice, whose callbacks either return to the home tab or
 * report failure. While not connecting, the body offers a retry button that runs the same request
 * again.
 */
package top.cydatec.android.client.ui.screen

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.app.ActivityCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.extensions.findActivity
import top.cydatec.android.client.ui.MainActivity
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.navigation.Screens
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.ScanConnectViewModel
import top.cydatec.android.client.utils.PermissionUtils

@Composable
fun ScanConnectScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: ScanConnectViewModel = hiltViewModel(),
    didClickManual: (Device?) -> Unit = {}
) {
    // The state is read as state.value inside callbacks, not captured once, so the permission
    // callback and the manual link see the selectedDevice current at that moment.
    val state     = viewModel.uiState.collectAsStateWithLifecycle()
    val context   = LocalContext.current
    // Null when the hosting activity is not a MainActivity; the granted branch then skips
    // connecting entirely.
    val activity  = context.findActivity() as? MainActivity
    // Set to true only by the permission callback, and cleared by either dialog button or by
    // dismissing the dialog.
    val showPermissionDialog = remember { mutableStateOf(false) }
    // Used only to open the app's settings page; the result is ignored, so returning from settings
    // does not request permissions again.
    val launcher  = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = {

        })

    if (showPermissionDialog.value) {
        // Android 12 (S) and later gets the nearby-devices wording; older versions get the
        // location wording. The banner below uses the same split.
        val (title, digest) = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                stringResource(id = R.string.text_nearby_permission_explanation) to stringResource(
                    id = R.string.text_nearby_desc
                )
            }

            else                                           -> {
                stringResource(id = R.string.text_location_permission_explanation) to stringResource(
                    id = R.string.text_location_desc
                )
            }
        }
        // The confirm button targets the app details screen for the hard-coded package
        // "top.cydatec.android.client". It closes the dialog in the same click, so the dialog is
        // gone when the user comes back.
        AlertDialog(
            onDismissRequest = {
                showPermissionDialog.value = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", "top.cydatec.android.client", null)
                        intent.data = uri
                        launcher.launch(intent)
                        showPermissionDialog.value = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = themeColor, contentColor = Color.White
                    )
                ) { Text(text = stringResource(id = R.string.text_allow),) }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showPermissionDialog.value = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xfff4f5f7),
                        contentColor = Color.DarkGray
                    )
                ) { Text(text = stringResource(id = R.string.text_deny),) }
            },
            title = {
                Text(
                    text = title
                )
            },
            text = {
                Text(
                    text = digest
                )
            }
        )
    }
    // Resolved during composition because stringResource cannot be called inside the
    // non-composable timeout callback.
    val timeoutText = stringResource(id = R.string.text_ble_error_timeout)
    // Only the first entry of bluetoothPermissions() is checked for a rationale, even though the
    // whole list is requested.
    val permission = PermissionUtils.bluetoothPermissions().first()
    val showPrePermissionAlert = remember { mutableStateOf(false) }
    // Holds the delayed job that shows the banner, so the permission callback can cancel it. If
    // the result arrives within 150 ms, the banner never appears.
    val jobState = remember { mutableStateOf<Job?>(null) }
    // A non-empty map with any false value counts as a denial. An empty map, or one with every
    // value true, takes the connect branch.
    val permissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            if (permissions.isNotEmpty() && !permissions.values.all { it }) {
                activity!!.let {
                    // No rationale is expected after a denial when the system will no longer
                    // prompt. Only then does the screen offer the settings dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(it, permission)) {
                        showPermissionDialog.value = true
                    }
                }
                // Cancelling the job and hiding the banner happen in both branches, so the banner
                // never outlives the system prompt.
                jobState.value?.cancel()
                showPrePermissionAlert.value = false
                // Failure is reported even when the settings dialog is shown, so the body switches
                // away from the connecting state.
                viewModel.connectFailed()
            } else {
                jobState.value?.cancel()
                showPrePermissionAlert.value = false
                activity?.let {
                    // With no selected device nothing is started and connectFailed is not called,
                    // so the screen keeps whatever isConnecting value it already had.
                    state.value.selectedDevice?.run {
                        // scanFinished pops back to the home tab, keeping it on the stack because
                        // inclusive is false. The timeout and failure callbacks toast a message
                        // and report failure instead.
                        CommonBluetoothManager.scanAndConnectDevice(
                            context = it,
                            device = this,
                            scanFinished = {
                                navController.popBackStack(Screens.TabHome.route, inclusive = false)
                            },
                            scanTimeout = {
                                Toast.makeText(context, timeoutText, Toast.LENGTH_SHORT)
                                    .show()
                                viewModel.connectFailed()
                            },
                            scanFailed = { text ->
                                Toast.makeText(context,
                                    text, Toast.LENGTH_LONG)
                                    .show()
                                viewModel.connectFailed()
                            }
                        )
                    }
                }
            }
        }
    )

    // The banner is raised with zIndex 1f and sits below the status bar plus 20 dp. It disappears
    // only when the permission callback clears it.
    if (showPrePermissionAlert.value) {
        Box(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 20.dp)
                .zIndex(1f)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .border(1.dp, Color.LightGray, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
            ) {
                Column(Modifier.padding(10.dp)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //  >= android12
                        Text(
                            text = stringResource(id = R.string.text_nearby_permission_explanation),
                            color = Color(0xFF333333),
                            fontSize = 16.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = stringResource(id = R.string.text_nearby_desc),
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                    } else {
                        Text(
                            text = stringResource(id = R.string.text_location_permission_explanation),
                            color = Color(0xFF333333),
                            fontSize = 16.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = stringResource(id = R.string.text_location_desc),
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }

    // Keyed on Unit, so the request and the delayed banner run once per entry into composition,
    // not on each recomposition. The job runs in viewModelScope rather than the composition's
    // scope.
    LaunchedEffect(Unit) { // 获取一次权限状态
        permissionsLauncher.launch(PermissionUtils.bluetoothPermissions())
        jobState.value = viewModel.viewModelScope.launch {
            delay(150)
            showPrePermissionAlert.value = true
        }
    }

    // Stops BLE scanning whenever the screen leaves composition, including after the scanFinished
    // navigation or a back press.
    DisposableEffect(Unit) {
        onDispose {
            BleManager.stopScan()
        }
    }

    IINETheme {
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState())
        ) {
            AppBar(
                title = stringResource(id = R.string.title_connect_device),
                onBack = {
                    navController.navigateUp()
                }
            )
            // weight(1f) gives this box the column height left below the app bar. The centred
            // content and the bottom-aligned tip are laid out inside it.
            Box(modifier = modifier
                .weight(1f)
                .fillMaxWidth()) {
                Column(modifier = modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // deviceImage is a drawable resource id taken from the UI state.
                    Image(painter = painterResource(id = state.value.deviceImage), contentDescription = null)
                    Spacer(modifier = Modifier.height(30.dp))
                    // isConnecting chooses between the spinner with its connecting text and the
                    // failure tip with the retry button. The bottom text switches on the same
                    // flag.
                    if (state.value.isConnecting) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = themeColor
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = stringResource(id = R.string.text_connectin_to_controller),
                            color = Color(0xFF9A9A9A),
                            textAlign = TextAlign.Center,
                            fontSize = 13.sp
                        )
                    } else {
                        Text(
                            text = stringResource(id = R.string.text_connect_failed_tip),
                            color = Color(0xFF9A9A9A),
                            textAlign = TextAlign.Center,
                            fontSize = 13.sp
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        // Retry relaunches the full permission request. Permissions that are
                        // already granted come back granted without a prompt, so the callback goes
                        // straight to scanAndConnectDevice. startConnect is called right after the
                        // launch, before any result arrives.
                        Button(
                            onClick = {
                                permissionsLauncher.launch(PermissionUtils.bluetoothPermissions())
                                viewModel.startConnect()
                            },
                            modifier = Modifier
                                .height(60.dp)
                                .widthIn(min = 160.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEC2333))
                        ) {
                            Text(
                                text = stringResource(id = R.string.text_retry),
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (state.value.isConnecting) {
                        Text(
                            text = stringResource(id = R.string.text_connect_tip),
                            color = Color(0xFF9A9A9A),
                            textAlign = TextAlign.Center,
                            fontSize = 13.sp
                        )
                    } else {
                        Text(
                            modifier = Modifier.clickable {
                                // Passes the current selectedDevice, which may be null, to the
                                // caller's handler.
                                didClickManual.invoke(state.value.selectedDevice)
                            },
                            text = stringResource(id = R.string.text_view_product_instructions),
                            color = Color(0xFF0477F9),
                            textAlign = TextAlign.Center,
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
fun ScanConnectScreenPreview() {
    // Uses a bare NavController built on the preview context. The view model still comes from the
    // hiltViewModel() default.
    ScanConnectScreen(navController = NavController(LocalContext.current))
}
