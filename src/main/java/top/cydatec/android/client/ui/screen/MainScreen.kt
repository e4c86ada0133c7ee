/*
 * Builds the app's single navigation graph and wires each destination's callbacks to navigation,
 * Bluetooth checks, browser tabs and the push SDK. MainScreen first restores the last connected
 * device from preferences as a serialized Device. It keeps that device in a state that drives the
 * home tab's shadow flag and the connect button, and it creates two view models that several
 * destinations share. The home tab leads to device selection, connection, OTA, key test, settings,
 * scanning and album routes. The gamepad, key test and OTA routes choose their screen from
 * CommonBluetoothManager.currentPlatform. Forward navigation here goes through
 * navigateSingleTopTo, so a repeated tap does not stack a second copy of the top destination.
 */
package top.cydatec.android.client.ui.screen

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.PreferencesManager
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.resources.DeviceResourceManager
import top.cydatec.android.client.ui.components.PrivacyDialog
import top.cydatec.android.client.ui.navigation.Screens
import top.cydatec.android.client.ui.navigation.TouchConfigState
import top.cydatec.android.client.ui.navigation.composableWithDefaultAnimations
import top.cydatec.android.client.ui.viewmodel.GMacroModeViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel
import top.cydatec.android.client.utils.PermissionUtils
import top.cydatec.android.client.utils.WechatManager

@Composable
fun MainScreen(navController: NavHostController) {
    // Captured once here so the click lambdas below can show toasts, read preferences and start
    // activities, since they cannot read a composition local themselves.
    val context = LocalContext.current
    // This scope belongs to MainScreen's composition, not to any single destination, so work
    // launched from a destination's callback keeps running after that destination leaves the back
    // stack.
    val coroutineScope = rememberCoroutineScope()

    // 从偏好设置中读取上一次连接的设备
    val lastConnectDeviceState = remember {
        // A remember with no keys runs this read only once per MainScreen composition, so a device
        // saved later is not seen through this state; onClickTutorial reads the preferences again
        // for that reason.
        val preferencesManager = PreferencesManager(context)
        // A null preferences object and a missing key both give null, so the state starts as null
        // and onClickConnectDevice then does nothing.
        val savedDevice = preferencesManager.preferences?.getString("LastConnectDevice", null)
        // The nullable serializer lets a stored JSON null decode to null instead of throwing. The
        // MutableState holder itself is kept so it can be passed to navigateToDeviceConnecting,
        // which can then write the new device into it.
        mutableStateOf(
            savedDevice?.let { preferencesManager.json.decodeFromString(Device.serializer().nullable, it) }
        )
    }
    // Reading and writing through this delegate goes to the same state object, so assignments in
    // the click handlers are seen by showShadow below.
    var lastConnectDevice by lastConnectDeviceState

    // These are resolved during composition because stringResource is composable and cannot be
    // called inside the non-composable click lambdas that show the toasts.
    val bluetoothNotEnabledText = stringResource(R.string.text_bluetooth_not_enabled)
    val bluetoothPermissionText = stringResource(R.string.text_bluetooth_permission_required)

    // Both view models are requested at MainScreen level rather than inside a destination, so the
    // home tab, the gamepad screens and the scan route all receive the same QRCodeScanViewModel
    // instance.
    val qrCodeViewModel = hiltViewModel<QRCodeScanViewModel>()
    val gMacroModeViewModel = hiltViewModel<GMacroModeViewModel>()

    // 根据上一次连接的设备决定是否显示阴影
    val showShadow by remember {
        derivedStateOf {
            // derivedStateOf tracks the reads of lastConnectDevice inside this block, so
            // showShadow is recomputed whenever that state is assigned. With no saved device, all
            // four arguments are null and the flag is whatever DeviceResourceManager returns for
            // nulls.
            DeviceResourceManager.getDeviceImage(
                lastConnectDevice?.vid, lastConnectDevice?.pid,
                lastConnectDevice?.style, lastConnectDevice?.joyconSide
            ).showShadow
        }
    }

    // 添加一个状态变量来触发UI刷新
    var isConnected by remember { mutableStateOf(false) }

    // 监听CommonBluetoothManager的连接状态变化
    LaunchedEffect(CommonBluetoothManager.isConnected) {
        isConnected = CommonBluetoothManager.isConnected
    }

    // Each composableWithDefaultAnimations call below registers one route pattern. Routes that
    // differ only by a path or query suffix, such as GamepadSetting and
    // GamepadSetting/{profileId}, are separate destinations.
    NavHost(navController = navController, startDestination = Screens.TabHome.route) {
        composableWithDefaultAnimations(Screens.TabHome.route) { navBackStackEntry ->
            // 隐私协议弹窗状态
            var showPrivacyDialog by rememberSaveable { mutableStateOf(true) }

            // The flag is saved with this back stack entry, so it survives returning from other
            // screens. The push SDK is initialized and allowed to
            // collect data only inside onAgreeClick.
            if (showPrivacyDialog) {
                // The titles are resolved during composition for the same reason as the toast
                // texts, and are then placed unencoded as the {title} segment of the WebView
                // route.
                val privacyPolicyTitle = stringResource(R.string.text_privacy_policy)
                val userAgreementTitle = stringResource(R.string.text_user_agreement)
                // In both link callbacks, Uri.encode escapes ':' and '/', so the whole asset
                // address fits in the single {url} path segment; for example a/b:c becomes
                // a%2Fb%3Ac. The WebView destination later reads it back from its arguments.
                PrivacyDialog(
                    onClickPrivacy = {
                        val privacyPolicyUrl =
                            "file:///android_asset/privacy_policy.html"
                        val encodedUrl = Uri.encode(privacyPolicyUrl)
                        navController.navigateSingleTopTo(
                            Screens.WebView.route + "/$encodedUrl/$privacyPolicyTitle"
                        )
                    },
                    onClickAgreement = {
                        val userAgreementUrl =
                            "file:///android_asset/user_agreement.html"
                        val encodedUrl = Uri.encode(userAgreementUrl)
                        navController.navigateSingleTopTo(
                            Screens.WebView.route + "/$encodedUrl/$userAgreementTitle"
                        )
                    },
                    onClickAgree = {
                        // 用户同意后，隐藏弹窗
                        showPrivacyDialog = false
                        // 初始化极光推送
                        JPushInterface.init(context)
                        // 授权极光推送采集数据
                        JCollectionAuth.setAuth(context, true)
                    }
                )
            }

            // Both the OTA and key test handlers use this text when no device is connected.
            val noConnectedDeviceText = stringResource(R.string.text_no_connected_device)

            // MainTabScreen only reports user actions through these callbacks, and every decision
            // about navigation or side effects is made here in MainScreen.
            MainTabScreen(
                navController = navController,
                sharedScanViewModel = qrCodeViewModel,
                showShadow = showShadow,
                onClickSelectDevice = {
                    navController.navigateSingleTopTo(Screens.DeviceSelect.route)
                },
                onClickUseDevice = {
                    navController.navigateSingleTopTo(Screens.GamepadSetting.route)
                },
                onClickOTA = {
                    if (CommonBluetoothManager.isConnected) {
                        // The connection flag is read when the user clicks, not at composition
                        // time, so the check reflects the link state at the moment of the tap.
                        navController.navigateSingleTopTo(Screens.DeviceOta.route)
                    } else {
                        // When the check fails the user stays on the tab and only sees this toast.
                        Toast.makeText(context, noConnectedDeviceText, Toast.LENGTH_SHORT).show()
                    }
                },
                onClickTutorial = {
                    val preferencesManager = PreferencesManager(context)
                    val savedDevice = preferencesManager.preferences?.getString("LastConnectDevice", null)
                    val device = savedDevice?.let {
                        // Preferences are read again here because the remembered state above is
                        // loaded once and can be older than the stored value. If nothing is stored
                        // or the stored value decodes to null, the in-memory device is used
                        // instead.
                        preferencesManager.json.decodeFromString(Device.serializer().nullable, it)
                    } ?: lastConnectDevice

                    if (device != null) {
                        // Writing the fresh device back keeps the connect button and showShadow in
                        // line with what the tutorial opens.
                        lastConnectDevice = device
                    }

                    val manualUrl = device?.manualUrl ?: "https://store.example"
                    if (manualUrl.isNotEmpty()) {
                        // When the device has no manualUrl, the fixed store address is used. An
                        // empty manualUrl string skips opening a tab entirely.
                        val intent = CustomTabsIntent.Builder().build()
                        intent.intent.data = manualUrl.toUri()
                        context.startActivity(intent.intent)
                    }
                },
                onClickKeyTest = {
                    // 检查设备是否连接
                    if (CommonBluetoothManager.isConnected) {
                        navController.navigateSingleTopTo(Screens.KeyTest.route)
                    } else {
                        Toast.makeText(context, noConnectedDeviceText, Toast.LENGTH_SHORT).show()
                    }
                },
                onClickSetting = {
                    navController.navigateSingleTopTo(Screens.Settings.route)
                },
                onClickConnectDevice = {
                    lastConnectDevice?.let { device ->
                        val bluetoothManager =
                            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        // The adapter is null on hardware without Bluetooth, and that case falls
                        // through to the same "not enabled" toast as a disabled adapter.
                        val bluetoothAdapter = bluetoothManager.adapter

                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                            // 检查权限
                            val bluetoothPermissions = PermissionUtils.bluetoothPermissions()

                            // Every permission from PermissionUtils must be granted. If the list
                            // were empty, all would return true and the connect would proceed.
                            val hasAllPermissions = bluetoothPermissions.all {
                                ContextCompat.checkSelfPermission(
                                    context,
                                    it
                                ) == PackageManager.PERMISSION_GRANTED
                            }

                            // The device is serialized to JSON and percent-encoded so that
                            // characters such as '&', '=' and '?' inside it cannot break the
                            // selectedDevice query parameter.
                            if (hasAllPermissions) {
                                // 连接设备
                                val encodedSelectedDevice = Uri.encode(Json.encodeToString(device))

                                // Navigation happens before the same-device check below, so the
                                // connecting screen opens while any disconnect is still running in
                                // the background.
                                navController.navigateSingleTopTo(Screens.DeviceConnecting.route + "?selectedDevice=$encodedSelectedDevice")

                                // This is a snapshot of the current device info. If it is null,
                                // each deviceInfo?.x comparison is against null, so a device with
                                // non-null fields counts as different.
                                val deviceInfo = CommonBluetoothManager.deviceInfoState.value
                                // A different device is only disconnected when a link already
                                // exists. With no link, the connecting screen handles the rest.
                                if (CommonBluetoothManager.isConnected) {
                                    // 检查当前连接的是否为同一设备
                                    val isSameDevice =
                                        device.vid == deviceInfo?.vid &&
                                                device.pid == deviceInfo?.pid &&
                                                DevicePlatform.fromString(device.platform) == deviceInfo?.platform &&
                                                (device.style ?: "") == deviceInfo?.style &&
                                                device.joyconSide == deviceInfo?.joyconSide

                                    // Every field must match for the link to be kept. A null style
                                    // on the saved device is compared as "", so it matches a
                                    // connected device that reports style "". The platform string
                                    // is first mapped through DevicePlatform.fromString.
                                    if (!isSameDevice) {
                                        // disconnectDevice is called from a coroutine, so it runs
                                        // in MainScreen's scope and is not cancelled when the tab
                                        // leaves the screen for the connecting route.
                                        coroutineScope.launch {
                                            CommonBluetoothManager.disconnectDevice()
                                        }
                                    }
                                }
                            } else {
                                // Missing permissions only produce this toast; no permission
                                // request is started from this handler.
                                Toast.makeText(
                                    context,
                                    bluetoothPermissionText,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // This branch covers both a missing adapter and a disabled one.
                            Toast.makeText(
                                context,
                                bluetoothNotEnabledText,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                },
                onGoToUpdate = { url ->
                    val intent = CustomTabsIntent.Builder().build()
                    intent.intent.data = url.toUri()
                    context.startActivity(intent.intent)
                },
                onClickScan = { navController.navigateSingleTopTo(Screens.ScanQRCode.route) },
                onClickCustomerService = { useCustomerService ->
                    // 根据 useCustomerService 参数决定调用哪个客服
                    if (useCustomerService) {
                        // 拉起微信客服
                        WechatManager.openCustomerService(context)
                    } else {
                        // 打开Discord客服
                        val intent = CustomTabsIntent.Builder().build()
                        // When useCustomerService is false, the fixed community invite address
                        // opens in a custom tab instead of the in-app customer service.
                        intent.intent.data = "https://discord.gg/YOUR_INVITE_CODE".toUri()
                        context.startActivity(intent.intent)
                    }
                },
                onClickItem = { albumFile ->
                    navController.navigateSingleTopTo(Screens.AlbumList.route + "?initPath=${Uri.encode(albumFile.filePath)}")
                },
                onGamepadModeChanged = { mode ->
                    // 处理模式更改
                    gMacroModeViewModel.handleGamepadModeChange(mode, context)
                }
            )
        }

        // 设备选择页面
        composableWithDefaultAnimations(Screens.DeviceSelect.route) { navBackStackEntry ->
            DeviceSelectScreen(
                showBackButton = true,
                navController = navController,
                onDeviceClick = { device ->
                    // 记录所选设备并跳转到连接页面
                    coroutineScope.launch {
                        // The state update and the navigation run in MainScreen's scope, so
                        // leaving the selection screen does not cancel them. A different device's
                        // link is dropped first. Setting lastConnectDevice also updates showShadow.
                        navigateToDeviceConnecting(device, navController, lastConnectDeviceState)
                    }
                }
            )
        }

        // 游戏手柄设置页面
        composableWithDefaultAnimations(Screens.GamepadSetting.route) { navBackStackEntry ->
            val platform = CommonBluetoothManager.currentPlatform

            // The platform is read from CommonBluetoothManager at composition. A null platform, or
            // one not listed here, leaves the route showing no content.
            when (platform) {
                DevicePlatform.ZX -> {
                    GamepadMainScreen(
                        navController = navController,
                        sharedScanViewModel = qrCodeViewModel,
                        onClickScan = { navController.navigateSingleTopTo(Screens.ScanQRCode.route) }
                    )
                }

                DevicePlatform.GMACRO -> {
                    GMGamepadMainScreen(
                        navController = navController,
                        sharedScanViewModel = qrCodeViewModel,
                        onClickScan = { navController.navigateSingleTopTo(Screens.ScanQRCode.route) }
                    )
                }

                // Both JoyMi generations open the config manager first. It forwards to
                // GamepadSetting/device or GamepadSetting/{profileId}, which the last destination
                // in this graph handles.
                DevicePlatform.JOYMI, DevicePlatform.JOYMI_V2 -> {
                    JoyMiConfigManageScreen(
                        navController = navController,
                        onGamepadSettingClick = {
                            navController.navigateSingleTopTo(Screens.GamepadSetting.route + "/device")
                        },
                        onProfileClick = { profileId ->
                            navController.navigateSingleTopTo(Screens.GamepadSetting.route + "/$profileId")
                        }
                    )
                }

                DevicePlatform.MTD -> {
                    MTDGamepadMainScreen(
                        navController = navController,
                        sharedScanViewModel = qrCodeViewModel,
                        onClickScan = { navController.navigateSingleTopTo(Screens.ScanQRCode.route) }
                    )
                }

                else -> {}
            }
        }

        // 按键测试页面
        composableWithDefaultAnimations(Screens.KeyTest.route) { navBackStackEntry ->
            val platform = CommonBluetoothManager.currentPlatform

            // Only GMACRO has its own key test screen. Every other platform, including null, uses
            // the generic KeyTestScreen.
            when (platform) {
                DevicePlatform.GMACRO -> {
                    GMKeyTestScreen(
                        navController = navController
                    )
                }

                else -> {
                    KeyTestScreen(
                        navController = navController
                    )
                }
            }
        }

        // WebView页面
        composableWithDefaultAnimations(Screens.WebView.route + "/{url}/{title}") { navBackStackEntry ->
            val url = navBackStackEntry.arguments?.getString("url")
            // The navigation library decodes the path arguments, so url arrives as the original
            // asset address. A missing argument becomes an empty string rather than null.
            val title = navBackStackEntry.arguments?.getString("title")
            WebViewScreen(
                navController = navController,
                url = url ?: "",
                title = title ?: ""
            )
        }

        composableWithDefaultAnimations(Screens.DeviceOta.route) { navBackStackEntry ->
            val platform = CommonBluetoothManager.currentPlatform

            // ZX and MTD share DeviceOtaScreen and both JoyMi generations share JoyMiOTAScreen.
            // Any other platform, including null, shows nothing, even though onClickOTA only
            // checks that a device is connected.
            when (platform) {
                DevicePlatform.GMACRO -> GMOTAScreen(navController = navController)
                DevicePlatform.ZX -> DeviceOtaScreen(navController = navController)
                DevicePlatform.JOYMI -> JoyMiOTAScreen(navController = navController)
                DevicePlatform.JOYMI_V2 -> JoyMiOTAScreen(navController = navController)
                DevicePlatform.MTD -> DeviceOtaScreen(navController = navController)
                else -> {}
            }
        }

        // 设置页面
        composableWithDefaultAnimations(Screens.Settings.route) { navBackStackEntry ->
            val privacyPolicyTitle = stringResource(R.string.text_privacy_policy)
            val userAgreementTitle = stringResource(R.string.text_user_agreement)
            // These link callbacks use the same encoded asset addresses as the privacy dialog on
            // the home tab, so both entry points open the same WebView route.
            SettingsScreen(
                navController = navController,
                onClickUserAgreement = {
                    val userAgreementUrl = "file:///android_asset/user_agreement.html"
                    val encodedUrl = Uri.encode(userAgreementUrl)
                    navController.navigateSingleTopTo(
                        Screens.WebView.route + "/$encodedUrl/$userAgreementTitle"
                    )
                },
                onClickPrivacyPolicy = {
                    val privacyPolicyUrl = "file:///android_asset/privacy_policy.html"
                    val encodedUrl = Uri.encode(privacyPolicyUrl)
                    navController.navigateSingleTopTo(
                        Screens.WebView.route + "/$encodedUrl/$privacyPolicyTitle"
                    )
                },
                onClickFeedback = {
                    val intent = CustomTabsIntent.Builder().build()
                    intent.intent.data =
                        "https://YOUR_FORM_HOST.jiandaoyun.com/f/YOUR_FORM_ID?embed=true".toUri()
                    context.startActivity(intent.intent)
                },
                onClickAbout = { navController.navigateSingleTopTo(Screens.About.route) }
            )
        }

        // 关于页面
        composableWithDefaultAnimations(Screens.About.route) { navBackStackEntry ->
            AboutScreen(
                navController = navController,
                onClickWebsite = {
                    try {
                        // Any exception from building or starting the custom tab, such as no
                        // activity being able to handle the intent, is caught and logged, and the
                        // user stays on the About screen.
                        val intent = CustomTabsIntent.Builder().build()
                        intent.intent.data = "https://www.vendor.example".toUri()
                        context.startActivity(intent.intent)
                    } catch (e: Exception) {
                        Log.e("AboutScreen", e.toString())
                    }
                },
                onClickICP = {
                    try {
                        // This is the same pattern as the website link: a failure is only logged
                        // under the AboutScreen tag.
                        val intent = CustomTabsIntent.Builder().build()
                        intent.intent.data = "https://beian.miit.gov.cn/".toUri()
                        context.startActivity(intent.intent)
                    } catch (e: Exception) {
                        Log.e("AboutScreen", e.toString())
                    }
                }
            )
        }

        // 二维码扫描页面
        composableWithDefaultAnimations(Screens.ScanQRCode.route) { navBackStackEntry ->
            QRCodeScanScreen(
                navController = navController,
                qrCodeViewModel = qrCodeViewModel
            )
        }

        // 远程相册页面
        composableWithDefaultAnimations(
            Screens.AlbumList.route + "?initPath={initPath}&openFilePath={openFilePath}",
            arguments = listOf(
                navArgument("initPath") {
                    // Both query arguments default to "", so an AlbumList route with no query
                    // still matches. The onClickItem callbacks here only set initPath, so
                    // openFilePath stays "".
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("openFilePath") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            RemoteAlbumScreen(
                navController = navController,
                onClickItem = { albumFile ->
                    navController.navigateSingleTopTo(Screens.AlbumList.route + "?initPath=${Uri.encode(albumFile.filePath)}")
                }
            )
        }

        // An empty selectedDevice is the default when no device JSON is appended, for example when
        // the route is opened without a query.
        composableWithDefaultAnimations(
            Screens.DeviceConnecting.route + "?selectedDevice={selectedDevice}",
            arguments = listOf(
                navArgument("selectedDevice") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { navBackStackEntry ->
            ScanConnectScreen(
                navController = navController,
                didClickManual = { currentDevice ->
                    val manualUrl = currentDevice?.manualUrl ?: "https://store.example"
                    if (manualUrl.isNotEmpty()) {
                        // This follows the same rule as onClickTutorial: a null device or a null
                        // manualUrl falls back to the store address, and an empty string opens
                        // nothing.
                        val intent = CustomTabsIntent.Builder().build()
                        intent.intent.data = manualUrl.toUri()
                        context.startActivity(intent.intent)
                    }
                }
            )
        }

        // JoyMi测试页面
        composableWithDefaultAnimations(Screens.JoyMiTest.route) { navBackStackEntry ->
            JoyMiTestScreen()
        }

        // Joyconfig触摸选项配置页面
        composableWithDefaultAnimations(Screens.TouchConfigure.route) { navBackStackEntry ->
            JoyMiTouchConfigureScreen(
                onBack = {
                    // 清理回调
                    TouchConfigState.clearCallback()
                    navController.popBackStack()
                },
                onApply = { configs ->
                    TouchConfigState.executeApplyCallback(configs)
                    navController.popBackStack()
                },
                initialConfigs = TouchConfigState.localConfigs,
                isLocalMode = TouchConfigState.isLocalMode
            )
        }

        // 触摸配置帮助页面
        composableWithDefaultAnimations(Screens.TouchHelp.route) { navBackStackEntry ->
            TouchHelpScreen(
                onBackClick = {
                    navController.popBackStack()
                }
            )
        }

        // JoyMi配置管理页面
        composableWithDefaultAnimations(Screens.ConfigManage.route) { navBackStackEntry ->
            JoyMiConfigManageScreen(
                navController = navController,
                onGamepadSettingClick = {
                    // 跳转到设备按键配置页面
                    navController.navigateSingleTopTo(Screens.GamepadSetting.route + "/device")
                },
                onProfileClick = { profileId ->
                    navController.navigateSingleTopTo(Screens.GamepadSetting.route + "/$profileId")
                }
            )
        }

        // JoyMi手柄配置页面
        composableWithDefaultAnimations(
            Screens.GamepadSetting.route + "/{profileId}",
            arguments = listOf(
                navArgument("profileId") {
                    type = NavType.StringType
                    defaultValue = "device"
                }
            )
        ) { navBackStackEntry ->
            val profileIdStr = navBackStackEntry.arguments?.getString("profileId")
            // For example, GamepadSetting/device and a missing argument both give a null
            // profileId, meaning the device's own configuration. GamepadSetting/3 passes "3"
            // through unchanged.
            val isDeviceConfig = profileIdStr == null || profileIdStr == "device"
            // 设备配置时不传配置文件ID
            val userIndex = if (isDeviceConfig) null else profileIdStr

            // JOYMI_V2 gets its own main screen. Every other platform, including null, falls to
            // the first-generation JoyMi screen with the same profileId.
            if (CommonBluetoothManager.currentPlatform == DevicePlatform.JOYMI_V2) {
                JoyMiV2GamepadMainScreen(
                    controller = navController,
                    sharedScanViewModel = qrCodeViewModel,
                    profileId = userIndex,
                    onClickScan = { navController.navigateSingleTopTo(Screens.ScanQRCode.route) }
                )
            } else {
                JoyMiGamepadMainScreen(
                    navController = navController,
                    sharedScanViewModel = qrCodeViewModel,
                    profileId = userIndex,
                    onClickScan = { navController.navigateSingleTopTo(Screens.ScanQRCode.route) }
                )
            }
        }
    }
}

// 辅助扩展函数，以 singleTop 方式导航
fun NavHostController.navigateSingleTopTo(route: String) {
    // Only this one call to navigate is made for the route, with no popUpTo, so the back stack
    // below the destination is left as it is.
    this.navigate(route) {
        // When the target route is already on top of the back stack, the existing entry is reused
        // instead of pushing a duplicate, so a double tap on a button opens one screen.
        launchSingleTop = true
    }
}
