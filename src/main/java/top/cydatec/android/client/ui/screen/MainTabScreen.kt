/*
 * Builds the main tabbed screen: a Scaffold whose bottom tab bar and body both follow
 * MainTabViewModel's UI state. A QR scan result shared through QRCodeScanViewModel starts device
 * pairing on the remote album view model and switches to the last tab. The device-manager tab
 * picks one of two home screens from the Bluetooth device info. The remote-album tab shows the
 * album screen. Every click callback is passed through unchanged to the child screens.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.GMacroGamepadMode
import top.cydatec.android.client.data.model.AlbumFile
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.components.MainTabBar
import top.cydatec.android.client.ui.components.MainTabType
import top.cydatec.android.client.ui.viewmodel.MainTabViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel
import top.cydatec.android.client.ui.viewmodel.RemoteAlbumViewModel

/**
 * Holds no navigation logic of its own. Each onClick callback goes straight to whichever child
 * screen is showing, and navController is only handed to RemoteAlbumScreen.
 */
@Composable
fun MainTabScreen(
    navController: NavController,
    viewModel: MainTabViewModel = hiltViewModel(),
    sharedScanViewModel: QRCodeScanViewModel = hiltViewModel(),
    showShadow: Boolean = true,
    onClickSelectDevice: () -> Unit = {},
    onClickUseDevice: () -> Unit = {},
    onClickOTA: () -> Unit = {},
    onClickTutorial: () -> Unit = {},
    onClickKeyTest: () -> Unit = {},
    onClickSetting: () -> Unit = {},
    onClickConnectDevice: () -> Unit = {},
    onGoToUpdate: (String) -> Unit = {},
    onClickScan: () -> Unit = {},
    onClickCustomerService: (Boolean) -> Unit = {},
    onClickItem: (AlbumFile) -> Unit = {},
    onGamepadModeChanged: (GMacroGamepadMode) -> Unit = {},
) {
    // Collected with lifecycle awareness, so tab list and selection changes recompose the screen
    // only while it is at least started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // 观察扫码结果：扫到新设备时配对并切换到最后一个 tab
    val scanResult by sharedScanViewModel.scanResult.observeAsState()
    // Obtained outside the when branch so that one instance both receives the scan pairing and is
    // passed to RemoteAlbumScreen.
    val remoteAlbumViewModel = hiltViewModel<RemoteAlbumViewModel>()

    // Saveable so the last handled scan result survives configuration changes, and a rotation does
    // not pair the same device again.
    var pairedDevice by rememberSaveable { mutableStateOf("") }
    // Runs during composition, so it is re-evaluated on every recomposition. The check below keeps
    // pairing a one-shot per distinct result.
    scanResult?.let {
        // For example, scanning "A" pairs and switches tab, and later recompositions still seeing
        // "A" do nothing. Scanning "B" pairs again, but rescanning "A" right after "A" is ignored.
        if (pairedDevice != it) { // 只处理新结果（与上次配对的设备不同即为新扫码）
            pairedDevice = it
            remoteAlbumViewModel.pairDevice(LocalContext.current, it)
            // Requires tabItems to be non-empty, because last() throws on an empty list.
            viewModel.updateSelectedTabItem(uiState.tabItems.last())
        }
    }

    // Zero content insets keep the Scaffold from adding system-bar padding, so innerPadding only
    // reserves room for the bottom bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            MainTabBar(
                items = uiState.tabItems,
                selectedItem = uiState.selectedTabItem,
                onTabSelected = { viewModel.updateSelectedTabItem(it) }
            )
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding)
        ) {
            when (uiState.selectedTabItem.tab) {
                MainTabType.DEVICE_MANAGER -> {
                    // Collected only while this tab is selected.
                    val deviceInfo by CommonBluetoothManager.deviceInfoState.collectAsStateWithLifecycle()
                    // Uses safe calls: null device info fails the check and falls through to
                    // HomeScreen. Both platform and mode must match for the touch layout.
                    if (deviceInfo?.platform == DevicePlatform.GMACRO && deviceInfo?.mode == DeviceMode.MODE_GMACRO_TOUCH) {
                        // This layout is given no OTA, tutorial, key-test or update callbacks, so
                        // those actions are only reachable from HomeScreen.
                        GMTouchModeHomeScreen(
                            showShadow = showShadow,
                            onClickSelectDevice = onClickSelectDevice,
                            onClickUseDevice = onClickUseDevice,
                            onClickConnectDevice = onClickConnectDevice,
                            onClickSetting = onClickSetting,
                            onClickScan = onClickScan,
                            onClickCustomerService = onClickCustomerService,
                            onGamepadModeChanged = onGamepadModeChanged
                        )
                    } else {
                        HomeScreen(
                            showShadow = showShadow,
                            onClickSelectDevice = onClickSelectDevice,
                            onClickUseDevice = onClickUseDevice,
                            onClickConnectDevice = onClickConnectDevice,
                            onClickOTA = onClickOTA,
                            onClickTutorial = onClickTutorial,
                            onClickKeyTest = onClickKeyTest,
                            onClickSetting = onClickSetting,
                            onClickScan = onClickScan,
                            onClickCustomerService = onClickCustomerService,
                            onGoToUpdate = onGoToUpdate,
                            onGamepadModeChanged = onGamepadModeChanged
                        )
                    }
                }
                MainTabType.REMOTE_ALBUM -> {
                    // Receives the same view model that handled scan pairing, so a newly paired
                    // device is reflected here after the tab switch.
                    RemoteAlbumScreen(
                        navController = navController,
                        viewModel = remoteAlbumViewModel,
                        onClickScan = onClickScan,
                        onClickItem = onClickItem
                    )
                }
            }
        }
    }
}
