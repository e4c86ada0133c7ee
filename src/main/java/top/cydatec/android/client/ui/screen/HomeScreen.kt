/*
 * Renders the home tab of the peripheral app from HomeViewModel's state. The tab has a header
 * background, a scrolling column of device card, connect controls or feature entries, shared
 * entries and a community banner, then three bottom sheets and an app-update dialog. Every branch
 * reads the collected uiState, mainly isConnected, currentDevice and platform, so any state change
 * recomposes the matching parts. Navigation goes back to the caller through the onClick lambdas,
 * while the view model is called directly for loading, version checks, JoyMi V2 mode refresh and
 * switching, and closing the update alert. Sheets are expanded and collapsed from coroutines in
 * one remembered scope, because those calls suspend.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import com.dokar.sheets.rememberBottomSheetState
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.GMacroGamepadMode
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.components.HomeDeviceCard
import top.cydatec.android.client.ui.components.HomeHeaderBackground
import top.cydatec.android.client.ui.components.bottomsheets.GamePadModeContent
import top.cydatec.android.client.ui.components.bottomsheets.HowToConnectContent
import top.cydatec.android.client.ui.components.bottomsheets.JoyMiV2ModeContent
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.HomeViewModel

/**
 * 首页（外设管理 tab）：设备卡片、连接按钮和功能入口，以及连接说明、GMACRO 模式、JoyMi V2 模式三个底部弹窗。
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel = hiltViewModel(),
    showShadow: Boolean = true,
    onClickSelectDevice: () -> Unit = {},
    onClickUseDevice: () -> Unit = {},
    onClickConnectDevice: () -> Unit = {},
    onClickOTA: () -> Unit = {},
    onClickTutorial: () -> Unit = {},
    onClickKeyTest: () -> Unit = {},
    onClickSetting: () -> Unit = {},
    onClickScan: () -> Unit = {},
    onClickCustomerService: (Boolean) -> Unit = {},
    onGoToUpdate: (String) -> Unit = {},
    onGamepadModeChanged: (GMacroGamepadMode) -> Unit = {},
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen keeps the last value it got until it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Coroutines launched here for sheet animations and the JoyMi V2 refresh are cancelled when
    // HomeScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Each sheet keeps its own state, so the three can be opened and closed independently by the
    // BottomSheet calls at the end of this function.
    val howToConnectSheetState = rememberBottomSheetState()
    val changeGamepadModeSheetState = rememberBottomSheetState()
    val joyMiV2ModeSheetState = rememberBottomSheetState()

    // 进入首页时读取上次连接的设备；App 版本每次启动只检查一次。
    LaunchedEffect(Unit) {
        viewModel.loadLastConnectDevice(context)
        // The flag comes from the view model's state, so a later entry to the screen skips the
        // check when the state already reports it as checked.
        if (!uiState.isVersionChecked) {
            viewModel.checkAppVersion()
        }
    }

    // Box stacks its children, so the header drawn first sits behind the scrolling column, over a
    // F5F5F5 grey fill.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // The header lies outside the scrolling column, so it keeps its fixed 350dp height at the
        // top while the content scrolls over it.
        HomeHeaderBackground(
            modifier = Modifier
                .fillMaxWidth()
                .height(350.dp),
            uiState = uiState
        )
        // statusBarsPadding comes after verticalScroll, so the inset becomes part of the scrolled
        // content and scrolls away with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            // The top bar passes the language flag to the customer-service callback, while the
            // banner further down calls the same callback with false.
            HomeTopBar(
                showCustomerService = uiState.showCustomerService,
                onClickScan = onClickScan,
                onClickSetting = onClickSetting,
                onClickCustomerService = { onClickCustomerService(uiState.isSimplifiedChinese) }
            )
            // The card's change-mode click does not open the sheet directly; it launches
            // openJoyMiV2ModeSheet, which may end in a toast or in nothing at all.
            HomeDeviceCard(
                uiState = uiState,
                showShadow = showShadow,
                selectDeviceCallback = onClickSelectDevice,
                onClickChangeMode = {
                    scope.launch { openJoyMiV2ModeSheet(viewModel, context, joyMiV2ModeSheetState) }
                }
            )
            Spacer(modifier = Modifier.height(24.dp))

            // 未连接时显示“连接手柄 / 重新连接”和连接说明；已连接时显示功能入口。
            if (!uiState.isConnected) {
                // With no device chosen yet, connecting starts by picking one from the catalogue.
                Button(
                    onClick = if (uiState.currentDevice == null) onClickSelectDevice else onClickConnectDevice,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 30.dp)
                        .height(50.dp),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = themeColor)
                ) {
                    Image(painter = painterResource(R.drawable.ic_home_connect), contentDescription = null)
                    Spacer(modifier = Modifier.padding(4.dp))
                    // The label follows the same currentDevice == null test as onClick above, so
                    // "connect" always goes with device selection and "reconnect" with connecting.
                    Text(
                        text = stringResource(
                            if (uiState.currentDevice == null) R.string.action_connect_controller
                            else R.string.action_reconnect_controller
                        ),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // align works here because the button is a direct child of the Column, which
                // centres it horizontally.
                TextButton(
                    onClick = { scope.launch { expandHowToConnectSheet(howToConnectSheetState) } },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text(text = stringResource(R.string.action_how_to_connect), color = Color(0xFF666666))
                }
            } else {
                // The first row appears only while connected and always has both the
                // custom-controller and key-test entries.
                HomeFunctionRow {
                    HomeFunctionItem(R.drawable.ic_home_use_device, R.string.action_home_custom_controller, onClick = onClickUseDevice)
                    HomeFunctionItem(R.drawable.ic_home_key_test, R.string.action_button_testing, onClick = onClickKeyTest)
                }
                // && binds tighter than ||, so upgrade shows for any non-JoyMi platform, or for
                // JOYMI/JOYMI_V2 only when showJoyMiOTAEntrance is true; a JOYMI device without
                // the flag leaves this row empty apart from its padding.
                HomeFunctionRow {
                    // ZX、MTD、GMACRO 总有升级入口；JoyMi 只对支持的型号显示。
                    if (uiState.platform != DevicePlatform.JOYMI && uiState.platform != DevicePlatform.JOYMI_V2 ||
                        uiState.showJoyMiOTAEntrance
                    ) {
                        // The badge string is resolved only when hasFirmwareUpdate is true;
                        // otherwise null removes the badge.
                        HomeFunctionItem(
                            R.drawable.ic_home_upgrade,
                            R.string.action_firmware_upgrade,
                            badge = if (uiState.hasFirmwareUpdate) stringResource(R.string.text_new_firmware_badge) else null,
                            onClick = onClickOTA
                        )
                    }
                    // Unlike the JoyMi V2 path, the GMACRO mode sheet opens right away with no
                    // refresh or lock check.
                    if (uiState.platform == DevicePlatform.GMACRO) {
                        HomeFunctionItem(
                            R.drawable.ic_mode_hid,
                            R.string.text_game_mode_switch,
                            onClick = { scope.launch { changeGamepadModeSheetState.expand() } }
                        )
                    }
                }
            }
            // This row shows in both connected and disconnected states, so tutorial and settings
            // are always reachable.
            HomeFunctionRow {
                HomeFunctionItem(R.drawable.ic_home_manual, R.string.action_product_desc, onClick = onClickTutorial)
                HomeFunctionItem(R.drawable.ic_home_setting, R.string.text_settings, onClick = onClickSetting)
            }

            // 非简体中文环境显示 Discord 社区横幅。
            if (!uiState.isSimplifiedChinese) {
                // The banner is clipped before clickable, so the ripple follows the 12dp rounded
                // corners.
                Image(
                    painter = painterResource(R.drawable.ad_banner_discord),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onClickCustomerService(false) }
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // The sheets are siblings of the Box and drawn after it, so they overlay the screen;
    // skipPeeked leaves them no half-open stop, and the empty dragHandle removes the handle.
    BottomSheet(
        state = howToConnectSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // Closing from inside the content only collapses the sheet; no other state changes.
        HowToConnectContent(onClickClose = { scope.launch { collapseHowToConnectSheet(howToConnectSheetState) } })
    }

    BottomSheet(
        state = changeGamepadModeSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // Touch is chosen only when the current device's mode is MODE_GMACRO_TOUCH; a null device
        // or any other mode shows Macro as current.
        GamePadModeContent(
            currentMode = if (uiState.currentDevice?.mode == DeviceMode.MODE_GMACRO_TOUCH) GMacroGamepadMode.Touch else GMacroGamepadMode.Macro,
            onClickConfirm = { mode ->
                scope.launch { collapseChangeGamepadModeSheet(changeGamepadModeSheetState) }
                onGamepadModeChanged(mode)
            },
            onClickCancel = { scope.launch { collapseChangeGamepadModeSheet(changeGamepadModeSheetState) } }
        )
    }

    BottomSheet(
        state = joyMiV2ModeSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // onSelect is remembered with viewModel as key, so one JoyMiV2ModeSwitcher is reused
        // across recompositions and a new one is made only if the view model instance changes.
        JoyMiV2ModeContent(
            uiState = uiState,
            onSelect = remember(viewModel) { JoyMiV2ModeSwitcher(viewModel) },
            onRetry = { viewModel.refreshJoyMiV2Mode() },
            onClose = { scope.launch { collapseJoyMiV2ModeSheet(joyMiV2ModeSheetState) } }
        )
    }

    // App 有新版本时提示更新。
    uiState.appVersionInfo?.let { appVersionInfo ->
        if (appVersionInfo.needAlert) {
            // The dialog shows only while appVersionInfo is non-null and needAlert is true;
            // dismiss, cancel and update all call closeAppUpdateAlert, and update then passes
            // downloadUrl on.
            AlertDialog(
                onDismissRequest = { viewModel.closeAppUpdateAlert() },
                title = { Text(text = stringResource(R.string.text_app_new_version_available)) },
                text = { Text(text = appVersionInfo.versionInfo) },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.closeAppUpdateAlert()
                        onGoToUpdate(appVersionInfo.downloadUrl)
                    }) {
                        Text(stringResource(R.string.text_app_update_button))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.closeAppUpdateAlert() }) {
                        Text(stringResource(R.string.text_cancel))
                    }
                }
            )
        }
    }
}

/** 首页顶部栏：右侧是客服和“更多”（扫码、设置）。 */
@Composable
internal fun HomeTopBar(
    showCustomerService: Boolean,
    onClickScan: () -> Unit,
    onClickSetting: () -> Unit,
    onClickCustomerService: () -> Unit,
) {
    // Plain remember, so an open menu closes again when the activity is recreated.
    var showMenu by remember { mutableStateOf(false) }
    // Arrangement.End keeps both icons at the right edge even when the customer-service icon is
    // hidden.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showCustomerService) {
            IconButton(onClick = onClickCustomerService) {
                Image(
                    painter = painterResource(id = R.drawable.ic_customer_service),
                    contentDescription = stringResource(R.string.text_customer_service)
                )
            }
        }
        // The Box gives the DropdownMenu its anchor, so the menu opens at the more button.
        Box {
            IconButton(onClick = { showMenu = true }) {
                Image(painter = painterResource(id = R.drawable.ic_home_more), contentDescription = null)
            }
            // Each item closes the menu before calling its callback, so the menu is not left open
            // behind any navigation.
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.text_scan_qrcode)) },
                    onClick = {
                        showMenu = false
                        onClickScan()
                    }
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.text_settings)) },
                    onClick = {
                        showMenu = false
                        onClickSetting()
                    }
                )
            }
        }
    }
}

/**
 * Items use weight(1f), so a row with one item fills the full width, two items split it equally
 * with 12dp between them, and an empty row takes only its padding.
 */
@Composable
private fun HomeFunctionRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/** 首页功能入口卡片：图标、名称，可带一个角标文字。 */
@Composable
private fun RowScope.HomeFunctionItem(
    iconId: Int,
    textId: Int,
    badge: String? = null,
    onClick: () -> Unit
) {
    // clip comes before background and clickable so the fill and ripple keep the 12dp corners;
    // padding comes last so the whole card, padding included, is clickable.
    Row(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(iconId), contentDescription = null)
        Spacer(modifier = Modifier.padding(4.dp))
        // weight with fill = false lets a long label shrink so the badge stays visible, while a
        // short label keeps only its own width.
        Text(
            text = stringResource(textId),
            modifier = Modifier.weight(1f, fill = false),
            color = Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        if (badge != null) {
            Spacer(modifier = Modifier.padding(2.dp))
            Text(
                text = badge,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(themeColor)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Runs in the screen's coroutine scope, so nothing visible happens between the click and the end
 * of the refresh join.
 */
private suspend fun openJoyMiV2ModeSheet(
    viewModel: HomeViewModel,
    context: Context,
    joyMiV2ModeSheetState: BottomSheetState
) {
    // Wait for the mode refresh (if one was started) before reading the state
    viewModel.refreshJoyMiV2Mode()?.join()
    // Read after the join so the checks see the refreshed mode.
    val currentUiState = viewModel.uiState.value
    // Silently does nothing when disconnected or on another platform.
    if (!currentUiState.isConnected || currentUiState.platform != DevicePlatform.JOYMI_V2) {
        // isConnected and platform are checked again here because they can change during the
        // refresh wait.
        return
    }
    // A locked switch shows a toast instead of opening the sheet.
    if (currentUiState.isJoyMiV2ModeSwitchLocked) {
        Toast.makeText(
            context,
            R.string.text_joymi_physical_switch_locked,
            Toast.LENGTH_LONG
        ).show()
    } else {
        // The sheet opens only after all checks pass, using the state read after the join.
        joyMiV2ModeSheetState.expand()
    }
}

/**
 * Usable wherever an (Int) -> Unit callback is expected; mode forwarded unchanged.
 */
private class JoyMiV2ModeSwitcher(
    private val viewModel: HomeViewModel
) : (Int) -> Unit {
    /**
     * Any Int the sheet content passes is sent straight to the view model, with no check on its
     * range here.
     */
    override fun invoke(mode: Int) {
        viewModel.switchJoyMiV2Mode(mode)
    }
}

/**
 * Suspends the calling coroutine until the collapse call returns.
 */
private suspend fun collapseJoyMiV2ModeSheet(joyMiV2ModeSheetState: BottomSheetState) {
    // Used by the JoyMi V2 sheet's close callback; the screen waits for no result.
    joyMiV2ModeSheetState.collapse()
}

/**
 * Suspending; code after the call runs only once expand returns.
 */
private suspend fun expandHowToConnectSheet(howToConnectSheetState: BottomSheetState) {
    // Started from the how-to-connect text button below the connect button.
    howToConnectSheetState.expand()
}

/**
 * Private to this file, so the same name elsewhere never clashes.
 */
private suspend fun collapseChangeGamepadModeSheet(changeGamepadModeSheetState: BottomSheetState) {
    // Both confirm and cancel of the gamepad-mode sheet go through here; on confirm the collapse
    // is launched and onGamepadModeChanged runs at once, without waiting for the collapse to
    // finish.
    changeGamepadModeSheetState.collapse()
}
