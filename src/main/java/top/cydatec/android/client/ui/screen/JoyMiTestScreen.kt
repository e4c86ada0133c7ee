/*
 * Provides a Compose test screen for a Bluetooth LE controller driven through the JoyMiManager
 * singleton. The screen first checks the runtime Bluetooth permissions and, if granted,
 * initializes the manager; otherwise it requests them. Only after that does it show a scrollable
 * tab row. Every result string and flag lives in remembered MutableState held by JoyMiTestScreen,
 * and the stateless tab composables receive only their current values plus callbacks. Those
 * callbacks launch suspend actions in the screen's coroutine scope, and the actions write results
 * back into the same MutableState. A polling loop copies the manager's plain fields into state
 * every 500 ms, because Compose cannot observe them directly.
 */
package top.cydatec.android.client.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiTouchConfig

@Composable
fun JoyMiTestScreen() {
    val context = LocalContext.current
    // These three values are seeded once from JoyMiManager when the screen is first composed;
    // after that, only the polling loop below refreshes them.
    val isScanningUi = remember { mutableStateOf(JoyMiManager.isScanning) }
    val connectionStatusUi = remember { mutableStateOf(if(JoyMiManager.isConnected) "Connected" else "Disconnected") }
    val connectedDeviceNameUi = remember { mutableStateOf(JoyMiManager.connectedDeviceName ?: "None") }
    // Starts false, so the permission prompt is shown for the first frame, until the startup
    // effect has checked the real grants.
    val hasPermissionsUi = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // Config testing state variables
    val keyboardConfigResultUi = remember { mutableStateOf("Keyboard Config: Not fetched") }
    val mouseConfigResultUi = remember { mutableStateOf("Mouse Config: Not fetched") }
    val mediaKeyConfigResultUi = remember { mutableStateOf("Media Key Config: Not fetched") }
    val gamepadConfigResultUi = remember { mutableStateOf("Gamepad Config: Not fetched") }
    val touchConfigResultUi = remember { mutableStateOf("Touch Config: Not fetched") }
    val sleepConfigResultUi = remember { mutableStateOf("Sleep Config: Not fetched") }
    val protocolLogUi = remember { mutableStateOf("JoyMi v2 protocol diagnostic: Not executed") }
    // Passed to runV2ProtocolDiagnostic as a MutableState; while it is true, the Run button is
    // disabled and its label reads "Running...".
    val isTesting = remember { mutableStateOf(false) }

    // UI state for tabs
    val selectedTab = remember { mutableStateOf(0) }
    // Positions in this list must match the when branches below, for example index 4, "Media Key",
    // selects branch 4. Reordering one without the other shows the wrong content under a tab.
    val tabs = listOf("BLE", "V2 Protocol", "Keyboard", "Mouse", "Media Key", "Gamepad", "Touch", "Sleep", "Factory Reset")

    // UI state for Factory Reset
    val factoryResetResultUi = remember { mutableStateOf("Factory Reset: Not executed") }

    // On Android 12 (API 31, VERSION_CODES.S) and later, scanning and connecting need the runtime
    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions. Older releases need the legacy Bluetooth
    // permissions plus fine location to return scan results.
    val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // The callback treats the request as granted only if every entry in the result map is true. An
    // empty map also passes, because all() on an empty collection returns true.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            hasPermissionsUi.value = permissions.values.all { it }
            if (hasPermissionsUi.value) {
                // initialize reports failure by returning false. The polling loop deliberately
                // never overwrites the resulting "BLE Init Failed" text.
                if (!JoyMiManager.initialize(context)) {
                    connectionStatusUi.value = "BLE Init Failed"
                }
            } else {
                connectionStatusUi.value = "Permissions Denied"
            }
        }
    )

    // Runs once each time the screen enters composition. It either initializes straight away when
    // every permission is already granted, or opens the system permission dialog.
    LaunchedEffect(Unit) {
        hasPermissionsUi.value = requiredPermissions.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        if (hasPermissionsUi.value) {
            if (!JoyMiManager.initialize(context)) {
                connectionStatusUi.value = "BLE Init Failed"
            }
        } else {
            launcher.launch(requiredPermissions)
        }
    }

    // JoyMiManager's fields are plain properties that Compose does not observe, so this loop
    // copies them into state every 500 ms. It is cancelled when the screen leaves composition. It
    // also updates connectionStatusUi on every pass, except that a "BLE Init Failed" message is
    // kept.
    LaunchedEffect(Unit) {
        while (true) {
            isScanningUi.value = JoyMiManager.isScanning
            // Only the init-failure message is protected here. "Permissions Denied" is replaced by
            // "Disconnected" within about 500 ms, but the permission prompt is shown in that case
            // anyway, so the status line is not visible.
            if (connectionStatusUi.value != "BLE Init Failed") {
                connectionStatusUi.value = if (JoyMiManager.isConnected) "Connected" else "Disconnected"
            }
            connectedDeviceNameUi.value = JoyMiManager.connectedDeviceName ?: "None"
            delay(500)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("JoyMi BLE Test", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        // None of the tabs, and none of their buttons, are composed until every required
        // permission has been granted.
        if (!hasPermissionsUi.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Permissions required for BLE. Please grant permissions.")
                Button(onClick = { launcher.launch(requiredPermissions) }) { Text("Request Permissions") }
            }
        } else {
            // Tab Row
            ScrollableTabRow(selectedTabIndex = selectedTab.value) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.value == index,
                        onClick = { selectedTab.value = index },
                        text = { Text(title) }
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Tab content
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The tab composables read JoyMiManager.isConnected directly to enable their
                // buttons, which Compose cannot track. Keying on the status string rebuilds the
                // content whenever the polled status changes, so those checks are evaluated again.
                // A side effect is that state remembered inside, such as the gamepad input type,
                // is reset on each status change.
                key(connectionStatusUi.value) {
                when (selectedTab.value) {
                    // BLE Tab
                    0 -> {
                        BleTabContent(
                            isScanningUi = isScanningUi.value,
                            connectionStatusUi = connectionStatusUi.value,
                            connectedDeviceNameUi = connectedDeviceNameUi.value,
                            hasPermissionsUi = hasPermissionsUi.value
                        )
                    }

                    // V2 Protocol Tab
                    1 -> {
                        V2ProtocolDiagnosticTabContent(
                            protocolLogUi = protocolLogUi.value,
                            isTesting = isTesting.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onRun = {
                                scope.launch {
                                    // The coroutine belongs to rememberCoroutineScope, so a
                                    // running diagnostic is cancelled if the screen leaves
                                    // composition.
                                    runV2ProtocolDiagnostic(isTesting, protocolLogUi)
                                }
                            },
                            onCopy = {
                                clipboardManager.setText(AnnotatedString(protocolLogUi.value))
                                Toast.makeText(context, "Protocol log copied", Toast.LENGTH_SHORT).show()
                            }
                        )
                    }

                    // Keyboard Tab
                    2 -> {
                        KeyboardTabContent(
                            keyboardConfigResultUi = keyboardConfigResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onGetConfig = { scope.launch { GetKeyboardConfigAction(keyboardConfigResultUi).execute() } },
                            onSetConfig = { scope.launch { SetKeyboardConfigAction(keyboardConfigResultUi).execute() } }
                        )
                    }

                    // Mouse Tab
                    3 -> {
                        MouseTabContent(
                            mouseConfigResultUi = mouseConfigResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onGetConfig = { scope.launch { GetMouseConfigAction(mouseConfigResultUi).execute() } },
                            onSetConfig = { scope.launch { setMouseConfig(mouseConfigResultUi) } }
                        )
                    }

                    // Media Key Tab
                    4 -> {
                        MediaKeyTabContent(
                            mediaKeyConfigResultUi = mediaKeyConfigResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onGetConfig = { scope.launch { fetchMediaKeyConfig(mediaKeyConfigResultUi) } },
                            onSetConfig = { scope.launch { setMediaKeyConfig(mediaKeyConfigResultUi) } }
                        )
                    }

                    // Gamepad Tab
                    5 -> {
                        // Because this is remembered inside the branch, the choice is forgotten
                        // when another tab is selected or the connection status changes, and it
                        // comes back as "xinput".
                        val gamepadInputType = remember { mutableStateOf("xinput") }
                        GamepadTabContent(
                            gamepadConfigResultUi = gamepadConfigResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            currentInputType = gamepadInputType.value,
                            onInputTypeChange = { newInputType -> gamepadInputType.value = newInputType },
                            onGetConfig = { scope.launch { fetchGamepadConfig(gamepadInputType, gamepadConfigResultUi) } },
                            onSetConfig = { scope.launch { setGamepadConfig(gamepadInputType, gamepadConfigResultUi) } }
                        )
                    }

                    // Touch Tab
                    6 -> {
                        TouchTabContent(
                            touchConfigResultUi = touchConfigResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onGetConfig = { scope.launch { fetchTouchConfig(touchConfigResultUi) } },
                            onSetConfig = { scope.launch { setTouchConfig(touchConfigResultUi) } }
                        )
                    }

                    // Sleep Tab
                    7 -> {
                        SleepTabContent(
                            sleepConfigResultUi = sleepConfigResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onGetConfig = { scope.launch { GetSleepConfigAction(sleepConfigResultUi).execute() } },
                            onSetConfig = { scope.launch { SetSleepConfigAction(sleepConfigResultUi).execute() } }
                        )
                    }

                    // Factory Reset Tab
                    8 -> {
                        FactoryResetTabContent(
                            factoryResetResultUi = factoryResetResultUi.value,
                            hasPermissionsUi = hasPermissionsUi.value,
                            onReset = { scope.launch { FactoryResetAction(factoryResetResultUi).execute() } }
                        )
                    }
                }
                }

            }
        }
    }
}

/**
 * Builds a one-line summary whose extra fields depend on the mode. Mode 2 adds times and period,
 * mode 3 adds times and the two slide offsets, and any other mode shows only key, mode and
 * position. For example, key 1, mode 2, x 10, y 20, times 3, period 100 gives "Key: 1, Mode: 2, X:
 * 10, Y: 20, Times: 3, Period: 100".
 */
internal fun formatTouchConfig(config: JoyMiTouchConfig): String {
    val base = "Key: ${config.key}, Mode: ${config.mode}, X: ${config.x}, Y: ${config.y}"
    return when (config.mode) {
        2 -> "$base, Times: ${config.times}, Period: ${config.period}"
        3 -> "$base, Times: ${config.times}, SlideX: ${config.sidx}, SlideY: ${config.sidy}"
        else -> base
    }
}

/**
 * Shows the polled scan and connection values and offers scan control. Start Scan is disabled
 * while a scan is running or a device is connected, Stop Scan is enabled only during a scan, and
 * Disconnect only while connected.
 */
@Composable
fun BleTabContent(
    isScanningUi: Boolean,
    connectionStatusUi: String,
    connectedDeviceNameUi: String,
    hasPermissionsUi: Boolean
) {
    Text("Scan Status: ${if (isScanningUi) "Scanning..." else "Not Scanning"}")
    Text("Connection Status: $connectionStatusUi")
    Text("Connected Device: $connectedDeviceNameUi")

    Spacer(Modifier.height(20.dp))

    Button(
        onClick = { JoyMiManager.startScan() },
        enabled = hasPermissionsUi && !isScanningUi && !JoyMiManager.isConnected
    ) { Text("Start Scan") }

    Button(
        onClick = { JoyMiManager.stopScan() },
        enabled = hasPermissionsUi && isScanningUi
    ) { Text("Stop Scan") }

    Button(
        onClick = { JoyMiManager.disconnect() },
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Disconnect") }
}

/**
 * Displays the diagnostic log in a fixed-height, scrollable, selectable text box next to the Run
 * and Copy buttons.
 */
@Composable
fun V2ProtocolDiagnosticTabContent(
    protocolLogUi: String,
    isTesting: Boolean,
    hasPermissionsUi: Boolean,
    onRun: () -> Unit,
    onCopy: () -> Unit
) {
    Text("Runs JoyMi v2 read commands and documented typed write-back commands. s_mode and s_reset are skipped by default.")
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = onRun,
            enabled = hasPermissionsUi && JoyMiManager.isConnected && !isTesting
        ) { Text(if (isTesting) "Running..." else "Run V2 Protocol Diagnostic") }
        Button(
            onClick = onCopy,
            enabled = protocolLogUi.isNotBlank()
        ) { Text("Copy Log") }
    }
    Spacer(Modifier.height(10.dp))
    SelectionContainer {
        Text(
            text = protocolLogUi,
            modifier = Modifier
                .fillMaxWidth()
                .height(420.dp)
                .verticalScroll(rememberScrollState()),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Keyboard, Mouse, Media Key, Touch and Sleep tabs follow one pattern: the result text, then Get
 * and Set buttons that call the host's lambdas. Both buttons are enabled only while permissions
 * are granted and a device is connected.
 */
@Composable
fun KeyboardTabContent(
    keyboardConfigResultUi: String,
    hasPermissionsUi: Boolean,
    onGetConfig: () -> Unit,
    onSetConfig: () -> Unit
) {
    Text(keyboardConfigResultUi)
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onGetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Get Keyboard Config") }
    Button(
        onClick = onSetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Set Keyboard Config (Sample)") }
}

@Composable
fun MouseTabContent(
    mouseConfigResultUi: String,
    hasPermissionsUi: Boolean,
    onGetConfig: () -> Unit,
    onSetConfig: () -> Unit
) {
    Text(mouseConfigResultUi)
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onGetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Get Mouse Config") }
    Button(
        onClick = onSetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Set Mouse Config (Sample)") }
}

@Composable
fun MediaKeyTabContent(
    mediaKeyConfigResultUi: String,
    hasPermissionsUi: Boolean,
    onGetConfig: () -> Unit,
    onSetConfig: () -> Unit
) {
    Text(mediaKeyConfigResultUi)
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onGetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Get Media Key Config") }
    Button(
        onClick = onSetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Set Media Key Config (Sample)") }
}

/**
 * The two radio options report the strings "xinput" and "dinput" through onInputTypeChange. These
 * must match the initial value and the comparisons here, or no option appears selected.
 */
@Composable
fun GamepadTabContent(
    gamepadConfigResultUi: String,
    hasPermissionsUi: Boolean,
    currentInputType: String,
    onInputTypeChange: (String) -> Unit,
    onGetConfig: () -> Unit,
    onSetConfig: () -> Unit
) {
    Text(gamepadConfigResultUi)
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Input Type: ")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both the radio button and its label call the same callback, so tapping either one
            // selects the option.
            RadioButton(
                selected = currentInputType == "xinput",
                onClick = { onInputTypeChange("xinput") }
            )
            Text(
                text = "XInput",
                modifier = Modifier.clickable { onInputTypeChange("xinput") }
            )
        }
        Spacer(Modifier.width(16.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            RadioButton(
                selected = currentInputType == "dinput",
                onClick = { onInputTypeChange("dinput") }
            )
            Text(
                text = "DInput",
                modifier = Modifier.clickable { onInputTypeChange("dinput") }
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    Button(
        onClick = onGetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Get Gamepad Config ($currentInputType)") }
    Button(
        onClick = onSetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Set Gamepad Config (Sample - $currentInputType)") }
}

@Composable
fun TouchTabContent(
    touchConfigResultUi: String,
    hasPermissionsUi: Boolean,
    onGetConfig: () -> Unit,
    onSetConfig: () -> Unit
) {
    Text(touchConfigResultUi)
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onGetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Get Touch Config") }
    Button(
        onClick = onSetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Set Touch Config") }
}

@Composable
fun SleepTabContent(
    sleepConfigResultUi: String,
    hasPermissionsUi: Boolean,
    onGetConfig: () -> Unit,
    onSetConfig: () -> Unit
) {
    Text(sleepConfigResultUi)
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onGetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Get Sleep Config") }
    Button(
        onClick = onSetConfig,
        enabled = hasPermissionsUi && JoyMiManager.isConnected
    ) { Text("Set Sleep Config (Sample)") }
}

/**
 * The reset button is drawn in the theme's error colour and runs onReset on a single press. The
 * warning text below it is the only caution shown before the reset.
 */
@Composable
fun FactoryResetTabContent(
    factoryResetResultUi: String,
    hasPermissionsUi: Boolean,
    onReset: () -> Unit
) {
    Text(factoryResetResultUi)
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onReset,
        enabled = hasPermissionsUi && JoyMiManager.isConnected,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    ) { Text("Factory Reset") }
    Spacer(Modifier.height(16.dp))
    Text(
        text = "Warning: This will reset all controller settings to factory defaults!",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium
    )
}
