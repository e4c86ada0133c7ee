/*
 * Builds the home screen for touch mapping mode and the touch-config list that goes with it.
 * GMTouchModeHomeScreen reads HomeViewModel.uiState and shows the device card. Its main button
 * opens the mode sheet when connected, or asks to connect otherwise. It tracks the usage-access
 * grant by checking again on every resume. TouchConfigListSection keeps the config list and the
 * applied name as snapshots of TouchMappingConfigManager, re-read through refresh after each
 * successful write, and drives the stateless ConfigListPanel. Dialogs open when a nullable target
 * or flag is set. loadLaunchableApps builds a sorted app list off the main thread.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import com.dokar.sheets.rememberBottomSheetState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.cydatec.android.client.R
import top.cydatec.android.client.data.GMacroGamepadMode
import top.cydatec.android.client.data.manager.TouchMappingConfigManager
import top.cydatec.android.client.data.model.GMTouchMappingProfile
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.ui.components.HomeDeviceCard
import top.cydatec.android.client.ui.components.HomeHeaderBackground
import top.cydatec.android.client.ui.components.bottomsheets.GamePadModeContent
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.HomeViewModel
import top.cydatec.android.client.utils.MappingApplyHelper
import top.cydatec.android.client.utils.UsageStatsPermissionHelper
import com.dokar.sheets.BottomSheetState

/**
 * GMACRO 触摸（屏幕映射）模式下的首页：设备卡片、模式切换，以及触摸映射配置列表
 * （应用到手柄、绑定游戏、重命名、删除）。识别前台游戏需要“使用情况访问”权限。
 */
@Composable
fun GMTouchModeHomeScreen(
    viewModel: HomeViewModel = hiltViewModel(),
    showShadow: Boolean = true,
    onClickSelectDevice: () -> Unit = {},
    onClickUseDevice: () -> Unit = {},
    onClickConnectDevice: () -> Unit = {},
    onClickSetting: () -> Unit = {},
    onClickScan: () -> Unit = {},
    onClickCustomerService: (Boolean) -> Unit = {},
    onGamepadModeChanged: (GMacroGamepadMode) -> Unit = {},
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val changeGamepadModeSheetState = rememberBottomSheetState()

    // The usage-access grant happens in system settings, so it is checked again on every resume.
    var hasUsagePermission by remember { mutableStateOf(UsageStatsPermissionHelper.hasPermission(context)) }
    var showUsagePermissionDialog by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes the old effect and registers the observer
    // again. The result of GMHomeScreenContentDisposable serves as the effect's disposal.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Covers the return from system settings; the first value comes from the initial
                // remember.
                hasUsagePermission = UsageStatsPermissionHelper.hasPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        GMHomeScreenContentDisposable(lifecycleOwner, observer)
    }

    // Runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { viewModel.loadLastConnectDevice(context) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // Drawn first in the Box, so the scrolling Column paints over this 350dp header.
        HomeHeaderBackground(
            modifier = Modifier
                .fillMaxWidth()
                .height(350.dp),
            uiState = uiState
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.clickable { onClickCustomerService(uiState.isSimplifiedChinese) },
                    content = GMTouchModeHomeScreenSingletons.`lambda$1137939613`
                )
                Row(
                    modifier = Modifier.clickable(onClick = onClickSetting),
                    content = GMTouchModeHomeScreenSingletons.`lambda$-2035371048`
                )
            }
            HomeDeviceCard(
                uiState = uiState,
                showShadow = showShadow,
                selectDeviceCallback = onClickSelectDevice
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Button(
                    onClick = {
                        if (uiState.isConnected) {
                            // expand suspends, so it is launched in the composition's scope from
                            // inside the click handler.
                            scope.launch { changeGamepadModeSheetState.expand() }
                        } else {
                            onClickConnectDevice()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = themeColor)
                ) {
                    Text(
                        text = stringResource(
                            if (uiState.isConnected) R.string.text_game_mode_switch else R.string.action_reconnect_controller
                        )
                    )
                }
            }

            // 没有“使用情况访问”权限时无法识别前台游戏，提示去授权。
            if (!hasUsagePermission) {
                // Shown only while usage access is missing; it disappears after the resume check
                // finds the grant.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        GMTouchModeHomeScreenSingletons.`lambda$868776082`()
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The button only opens the explanation dialog; leaving for settings happens
                    // from that dialog.
                    Button(
                        onClick = { showUsagePermissionDialog = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEC2333)),
                        content = GMTouchModeHomeScreenSingletons.`lambda$-2104072588`
                    )
                }
            }

            GMTouchModeHomeScreenSingletons.`lambda$1802230397`()
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // The sheet has no drag handle and opens only through the connected branch of the mode button.
    BottomSheet(
        state = changeGamepadModeSheetState,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
        dragHandle = {},
    ) {
        // onGamepadModeChanged runs at once, without waiting for the collapse launched just before
        // it.
        GamePadModeContent(
            currentMode = GMacroGamepadMode.Touch,
            onClickConfirm = { mode ->
                scope.launch { collapseChangeGamepadModeSheet(changeGamepadModeSheetState) }
                onGamepadModeChanged(mode)
            },
            onClickCancel = { scope.launch { collapseChangeGamepadModeSheet(changeGamepadModeSheetState) } }
        )
    }

    if (showUsagePermissionDialog) {
        // FLAG_ACTIVITY_NEW_TASK is added because LocalContext is not required to be an Activity.
        // On return, the ON_RESUME observer checks the grant again.
        AlertDialog(
            onDismissRequest = { showUsagePermissionDialog = false },
            title = GMTouchModeHomeScreenSingletons.`lambda$-1491984815`,
            text = GMTouchModeHomeScreenSingletons.`lambda$868776082`,
            confirmButton = {
                TextButton(
                    onClick = {
                        showUsagePermissionDialog = false
                        context.startActivity(
                            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    content = GMTouchModeHomeScreenSingletons.`lambda$-339863030`
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showUsagePermissionDialog = false },
                    content = GMTouchModeHomeScreenSingletons.`lambda$1046706462`
                )
            }
        )
    }
}

/**
 * 触摸映射配置列表（带状态）：从 [TouchMappingConfigManager] 读写配置，应用时把映射写入手柄。
 */
@Composable
fun TouchConfigListSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One manager and one repository per time in composition; the repository is created directly
    // instead of being injected.
    val configManager = remember { TouchMappingConfigManager(context) }
    val repository = remember { GMacroProfileRepository() }
    // These snapshots are read only here and in refresh, so every successful write must call
    // refresh for the list to follow.
    var configList by remember { mutableStateOf(configManager.getAllConfigs()) }
    var appliedConfigName by remember { mutableStateOf(configManager.getAppliedConfigName()) }

    // Dialog targets: null means the dialog is closed.
    var renameTarget by remember { mutableStateOf<GMTouchMappingProfile?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<GMTouchMappingProfile?>(null) }
    var bindTarget by remember { mutableStateOf<GMTouchMappingProfile?>(null) }
    var launchTarget by remember { mutableStateOf<GMTouchMappingProfile?>(null) }

    // Resolved during composition because stringResource cannot be called from click handlers,
    // where the toasts are shown.
    val applySuccessText = stringResource(R.string.text_config_apply_success)
    val applyFailText = stringResource(R.string.text_config_apply_fail)
    val bindSuccessText = stringResource(R.string.text_game_bind_success)
    val unbindSuccessText = stringResource(R.string.text_game_unbind_success)
    val cannotDeleteAppliedText = stringResource(R.string.text_cannot_delete_applied_config)
    val saveFailedText = stringResource(R.string.text_config_save_failed)
    val newConfigName = stringResource(R.string.text_new_config)

    // Re-reads both the list and the applied name, since a write may change either one.
    fun refresh() {
        configList = configManager.getAllConfigs()
        appliedConfigName = configManager.getAppliedConfigName()
    }

    // Positional arguments in the order onApplyConfig, onAddConfig, onRenameConfig, onBindGame,
    // onUnbindGame and onDeleteConfig; moving one changes what the menu item does.
    ConfigListPanel(
        modifier,
        configList,
        appliedConfigName,
        { config ->
            if (configManager.setAppliedConfig(config.name)) {
                // Sent on the composition's scope, so leaving the screen cancels an unfinished
                // send. The success toast below is shown without waiting for it.
                MappingApplyHelper.applyMappingAsync(scope, context, repository, config.mappings)
                refresh()
                Toast.makeText(context, applySuccessText, Toast.LENGTH_SHORT).show()
                // A config bound to a game offers to open that game.
                if (config.appIntent.isNotEmpty()) launchTarget = config
            } else {
                // When setAppliedConfig returns false, nothing is sent and the list keeps its old
                // applied mark.
                Toast.makeText(context, applyFailText, Toast.LENGTH_SHORT).show()
            }
        },
        { showAddDialog = true },
        { config -> renameTarget = config },
        { config -> bindTarget = config },
        { config ->
            if (configManager.clearBoundGame(config.name)) {
                // Nothing is shown when clearBoundGame returns false.
                refresh()
                Toast.makeText(context, unbindSuccessText, Toast.LENGTH_SHORT).show()
            }
        },
        { config ->
            if (config.name == appliedConfigName) {
                // The applied config cannot be deleted; a toast appears instead of the
                // confirmation.
                Toast.makeText(context, cannotDeleteAppliedText, Toast.LENGTH_SHORT).show()
            } else {
                deleteTarget = config
            }
        }
    )

    if (showAddDialog) {
        // The new profile has the trimmed name, an empty appIntent and no mappings. On failure,
        // the dialog stays open with the typed name.
        ConfigNameDialog(
            title = { Text(text = stringResource(R.string.text_add_config)) },
            initialName = newConfigName,
            onConfirm = { name ->
                if (configManager.addConfig(GMTouchMappingProfile(name, "", emptyList()))) {
                    refresh()
                    showAddDialog = false
                } else {
                    Toast.makeText(context, saveFailedText, Toast.LENGTH_SHORT).show()
                }
            },
            onDismiss = { showAddDialog = false }
        )
    }

    // updateConfig is keyed by the old name and given a copy with the new one.
    renameTarget?.let { config ->
        ConfigNameDialog(
            title = { GMTouchModeHomeScreenSingletons.`lambda$1292316521`() },
            initialName = config.name,
            onConfirm = { name ->
                if (configManager.updateConfig(config.name, config.copy(name = name))) {
                    refresh()
                    renameTarget = null
                } else {
                    Toast.makeText(context, saveFailedText, Toast.LENGTH_SHORT).show()
                }
            },
            onDismiss = { renameTarget = null }
        )
    }

    // The return value of deleteConfig is ignored; the list is refreshed and the dialog closed
    // either way.
    deleteTarget?.let { config ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = GMTouchModeHomeScreenSingletons.`lambda$-123771137`,
            text = { Text(text = stringResource(R.string.text_delete_config_confirm)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        configManager.deleteConfig(config.name)
                        refresh()
                        deleteTarget = null
                    },
                    content = GMTouchModeHomeScreenSingletons.`lambda$1768037670`
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }, content = GMTouchModeHomeScreenSingletons.`lambda$419904100`)
            }
        )
    }

    // The chosen package name is stored as the config's appIntent. The picker closes whether or
    // not the bind succeeds.
    bindTarget?.let { config ->
        AppPickerDialog(
            currentPackageName = config.appIntent,
            onSelect = { app ->
                if (configManager.bindGameToConfig(config.name, app.packageName)) {
                    refresh()
                    Toast.makeText(context, bindSuccessText, Toast.LENGTH_SHORT).show()
                }
                bindTarget = null
            },
            onDismiss = { bindTarget = null }
        )
    }

    // Opened only after a successful apply of a bound config. If getLaunchIntentForPackage returns
    // null, for example when no launcher entry exists, the confirm button only closes the dialog.
    launchTarget?.let { config ->
        AlertDialog(
            onDismissRequest = { launchTarget = null },
            text = { Text(text = stringResource(R.string.text_open_bound_game_confirm)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        launchTarget = null
                        context.packageManager.getLaunchIntentForPackage(config.appIntent)?.let { intent ->
                            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    },
                    content = GMTouchModeHomeScreenSingletons.`lambda$559632736`
                )
            },
            dismissButton = {
                TextButton(onClick = { launchTarget = null }, content = GMTouchModeHomeScreenSingletons.`lambda$1342845487`)
            }
        )
    }
}

/**
 * 配置列表面板（无状态）：标题行带“添加配置”，每一项可点击应用，更多菜单里重命名、绑定/解绑游戏、删除。
 */
@Composable
fun ConfigListPanel(
    modifier: Modifier,
    configList: List<GMTouchMappingProfile>,
    appliedConfigName: String?,
    onApplyConfig: (GMTouchMappingProfile) -> Unit,
    onAddConfig: () -> Unit,
    onRenameConfig: (GMTouchMappingProfile) -> Unit,
    onBindGame: (GMTouchMappingProfile) -> Unit,
    onUnbindGame: (GMTouchMappingProfile) -> Unit,
    onDeleteConfig: (GMTouchMappingProfile) -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.text_config_list),
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            TextButton(onClick = onAddConfig, content = GMTouchModeHomeScreenSingletons.`lambda$-1227483267`)
        }
        if (configList.isEmpty()) {
            Text(text = stringResource(R.string.text_no_configs), color = Color(0xFF999999), fontSize = 14.sp)
        }
        // A config is marked in use by name equality, so a null appliedConfigName marks none.
        // Names act as the configs' keys.
        configList.forEach { config ->
            ConfigListItem(
                config = config,
                isApplied = config.name == appliedConfigName,
                onClick = { onApplyConfig(config) },
                onRename = { onRenameConfig(config) },
                onBindGame = { onBindGame(config) },
                onUnbindGame = { onUnbindGame(config) },
                onDelete = { onDeleteConfig(config) }
            )
        }
    }
}

/**
 * Draws one config as a rounded card that applies it on tap, with a per-item overflow menu. Each
 * menu entry closes the menu before calling its callback. The unbind entry exists only for a bound
 * config, and the bind entry is shown either way, so a bound config can be rebound to another app
 * through the same callback.
 */
@Composable
private fun ConfigListItem(
    config: GMTouchMappingProfile,
    isApplied: Boolean,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onBindGame: () -> Unit,
    onUnbindGame: () -> Unit,
    onDelete: () -> Unit,
) {
    var showMenu by remember { mutableStateOf(false) }
    // clickable comes after clip and background, so the ripple follows the rounded shape. The
    // padding comes after clickable, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = config.name,
                color = Color(0xFF333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // appIntent holds a package name, which is shown after the bound-game label.
            Text(
                text = if (config.appIntent.isEmpty()) {
                    stringResource(R.string.text_unbound_game)
                } else {
                    stringResource(R.string.text_bound_game) + " " + config.appIntent
                },
                color = Color(0xFF999999),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (isApplied) {
            Text(text = stringResource(R.string.text_in_use), color = Color(0xFFEC2333), fontSize = 12.sp)
        }
        // The Box anchors the DropdownMenu to the icon button.
        Box {
            IconButton(onClick = { showMenu = true }, content = GMTouchModeHomeScreenSingletons.`lambda$-1910085006`)
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                DropdownMenuItem(
                    text = GMTouchModeHomeScreenSingletons.`lambda$1292316521`,
                    onClick = {
                        showMenu = false
                        onRename()
                    },
                    leadingIcon = GMTouchModeHomeScreenSingletons.`lambda$1987322054`
                )
                // Only the label depends on whether a game is bound; the click always goes to
                // onBindGame.
                DropdownMenuItem(
                    text = if (config.appIntent.isEmpty()) {
                        GMTouchModeHomeScreenSingletons.`lambda$-795424330`
                    } else {
                        GMTouchModeHomeScreenSingletons.`lambda$-1550432530`
                    },
                    onClick = {
                        showMenu = false
                        onBindGame()
                    },
                    leadingIcon = GMTouchModeHomeScreenSingletons.`lambda$1499392011`
                )
                if (config.appIntent.isNotEmpty()) {
                    DropdownMenuItem(
                        text = { Text(text = stringResource(R.string.text_unbind_game), color = Color(0xFFEC2333)) },
                        onClick = {
                            showMenu = false
                            onUnbindGame()
                        }
                    )
                }
                DropdownMenuItem(
                    text = GMTouchModeHomeScreenSingletons.`lambda$1144681618`,
                    onClick = {
                        showMenu = false
                        onDelete()
                    },
                    leadingIcon = GMTouchModeHomeScreenSingletons.`lambda$-969899345`
                )
            }
        }
    }
}

/** 输入配置名称的对话框，新建与重命名共用；空名称不提交。 */
@Composable
private fun ConfigNameDialog(
    title: @Composable () -> Unit,
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Taken from initialName once per appearance; a dialog opened again starts fresh because it
    // left composition.
    var name by remember { mutableStateOf(initialName) }
    // Confirm is disabled while the name is blank and sends it trimmed. "  Race  " is sent as
    // "Race", and "   " cannot be sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.text_config_name)) },
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.text_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = GMTouchModeHomeScreenSingletons.`lambda$1714726503`)
        }
    )
}

/** 选择要绑定的游戏：列出可启动的应用，可按名称或包名搜索。 */
@Composable
private fun AppPickerDialog(
    currentPackageName: String,
    onSelect: (InstalledAppInfo) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Null while loading; LaunchedEffect fills it once per opening of the dialog.
    var apps by remember { mutableStateOf<List<InstalledAppInfo>?>(null) }
    var query by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { apps = loadLaunchableAppsForPicker(context) }

    // The empty confirm slot means selection happens only by tapping a row; dismiss and cancel
    // both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = GMTouchModeHomeScreenSingletons.`lambda$-795424330`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = GMTouchModeHomeScreenSingletons.`lambda$-1612261082`,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                val allApps = apps
                if (allApps == null) {
                    Text(text = stringResource(R.string.text_loading_apps), color = Color(0xFF999999))
                } else {
                    // A blank query keeps every app. Otherwise label or package name must contain
                    // the query, ignoring case, so "MAP" matches a label "Maps".
                    val items = allApps.filter {
                        query.isBlank() || it.label.contains(query, ignoreCase = true) ||
                            it.packageName.contains(query, ignoreCase = true)
                    }
                    val itemContent = AppPickerItemContent(items, onSelect, currentPackageName)
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // Rows are keyed by packageName. A lazy list requires unique keys, so the
                        // loaded list must hold each package once.
                        items(
                            count = items.size,
                            key = AppPickerKeyAt({ it.packageName }, items),
                            contentType = AppPickerContentTypeAt(AppPickerNoContentType, items)
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, content = GMTouchModeHomeScreenSingletons.`lambda$86691468`)
        }
    )
}

/**
 * 读取可从桌面启动的应用（不含本应用），按名称排序。图标在 IO 线程转换为位图。
 */
internal suspend fun loadLaunchableApps(context: Context): List<InstalledAppInfo> = withContext(Dispatchers.IO) {
    val packageManager = context.packageManager
    // Matches activities declared with MAIN and LAUNCHER, which are the entries a home screen
    // shows.
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // distinctBy keeps the first activity of each package, so an app with several launcher entries
    // appears once. Icons are scaled to 96×96 bitmaps. Sorting on lowercased labels puts "apple"
    // before "Banana".
    packageManager.queryIntentActivities(launcherIntent, 0)
        .map { it.activityInfo }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .map { info ->
            InstalledAppInfo(
                label = info.loadLabel(packageManager).toString(),
                packageName = info.packageName,
                icon = info.loadIcon(packageManager).toBitmap(96, 96).asImageBitmap()
            )
        }
        .sortedBy { it.label.lowercase() }
}

@Preview
@Composable
fun ConfigListPanelPreview() {
    GMTouchModeHomeScreenSingletons.`lambda$-1231687782`()
}

/**
 * Suspends the calling coroutine until the collapse call returns.
 */
private suspend fun collapseChangeGamepadModeSheet(changeGamepadModeSheetState: BottomSheetState) {
    changeGamepadModeSheetState.collapse()
}
