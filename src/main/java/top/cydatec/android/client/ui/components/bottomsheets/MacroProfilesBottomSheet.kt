/*
 * Shows a bottom sheet where the user picks a macro profile to run and manages the stored ones,
 * with a second tab for downloading official profiles. MacroProfilesBottomSheet collects the
 * ViewModel's UI state and passes it down to the list composables, and it owns three pieces of
 * local state: the selected tab, the edit-dialog flag and the profile being renamed. The edit
 * dialog shares the flag and the profile with the sheet. A null profile means the dialog creates a
 * new profile; a non-null one means it renames that profile. The stored profiles load when the
 * sheet first composes, and the official ones load only when their tab is first opened. QR scan
 * results come back through the qrcodeResult parameter and are imported as new copies with fresh
 * identifiers.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.UUID
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel
import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import top.cydatec.android.client.ui.viewmodel.MacroProfilesUIState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import top.cydatec.android.client.data.model.MacroStep

@Composable
fun MacroProfilesBottomSheet(
    modifier: Modifier = Modifier,
    currentProfile: MacroProfile? = null,
    viewModel: MacroProfilesViewModel = hiltViewModel(),
    onClickCancel: () -> Unit = {},
    onClickConfirm: (MacroProfile) -> Unit = {},
    onProfileChanged: () -> Unit = {},
    onClickShare: (MacroProfile) -> Unit = {},
    onClickScan: () -> Unit = {},
    qrcodeResult: String = "",
    addFinished: () -> Unit = {}
) {
    // The State holder is kept besides the delegated value so that handleProfileDelete can read
    // uiState.value at click time. Reading it there gives the selection current at the moment of
    // the click, not the one captured when the lambda was built.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // Both dialog states are plain remember, not saveable, so an open dialog and the profile being
    // renamed are lost if the activity is recreated.
    val showEditDialog = remember { mutableStateOf(false) }
    // Null puts the edit dialog in new-profile mode, and a profile puts it in rename mode. It is
    // cleared again by the dialog's confirm and cancel callbacks.
    val selectedEditProfile = remember { mutableStateOf<MacroProfile?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last QR content that was handled, so the same scan result is not imported twice.
    // Because it is saveable, this also holds after the activity is recreated.
    var codeResult by rememberSaveable { mutableStateOf("") }
    // The index in this list is the tab index: 0 is the user's own profiles and 1 is the official
    // profiles. The when block below and the TabRow both rely on that order.
    val tabs = listOf(
        stringResource(id = R.string.text_macro_tab_my_profiles),
        stringResource(id = R.string.text_macro_tab_official_profiles)
    )
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // The stored profiles are read again each time the sheet opens (a Macro tab's Apply updates them).
    LaunchedEffect(Unit) { viewModel.loadProfiles() }

    // 监听Tab切换，加载官方配置文件
    LaunchedEffect(selectedTab) {
        // uiState is read when the effect starts. The official list is fetched the first time tab
        // 1 is shown, and again on any later switch to tab 1 while the list is still empty.
        if (selectedTab == 1 && uiState.officialProfiles.isEmpty()) {
            viewModel.loadOfficialProfiles()
        }
    }

    // 监听二维码扫描结果
    LaunchedEffect(qrcodeResult) {
        // The effect restarts whenever the caller passes new scan content. An empty string means
        // there is nothing to import.
        if (qrcodeResult.isNotEmpty()) {
            // 从二维码内容中提取配置文件ID
            val regex = Regex("profile=([\\w-]+)")
            val matchResult = regex.find(qrcodeResult)
            // This is null when the content has no "profile=" match, and in that case nothing is
            // imported and addFinished is not called.
            val profileId = matchResult?.groupValues?.getOrNull(1)

            // Content equal to the last handled value is skipped entirely, including the
            // addFinished call.
            if (profileId != null && codeResult != qrcodeResult) {
                codeResult = qrcodeResult
                val profile = viewModel.getProfile(profileId)
                if (profile != null) {
                    // The copy gets a new random uppercase UUID, so the inserted profile does not
                    // share the scanned profile's identifier.
                    val uuid = UUID.randomUUID().toString().uppercase()
                    viewModel.insertProfile(
                        profile.copy(
                            identifier = uuid
                        )
                    )
                } else {
                    // Shown when getProfile returns null for the parsed id.
                    Toast.makeText(
                        context, context.getString(R.string.text_profile_not_found), Toast.LENGTH_SHORT
                    ).show()
                }
                // Runs after both outcomes, insert or not-found toast, but only for newly parsed
                // content.
                addFinished()
            }
        }
    }

    // 初始化当前选中的配置文件
    LaunchedEffect(currentProfile) {
        // Keyed on currentProfile, so each different non-null profile passed by the caller becomes
        // the ViewModel's selection. Null leaves the existing selection unchanged.
        if (currentProfile != null) {
            viewModel.selectProfile(currentProfile)
        }
    }

    // 编辑对话框
    if (showEditDialog.value) {
        // Read once per recomposition. A null value gives the dialog a null currentName, which
        // shows the new-profile title and an empty field.
        val profileToEdit = selectedEditProfile.value
        // Positional arguments are showDialog, currentName, onConfirm and onCancel. The dialog
        // hides itself by writing false to showEditDialog.
        MacroProfileEditDialog(
            showEditDialog,
            profileToEdit?.name,
            { name ->
                viewModel.viewModelScope.launch {
                    saveEditedProfile(selectedEditProfile, viewModel, name, onProfileChanged)
                }
                // Cleared right after the save is launched, so the next Add opens in new-profile
                // mode.
                selectedEditProfile.value = null
            },
            {
                // Cancel also clears the profile, so the next Add does not open in rename mode.
                selectedEditProfile.value = null
            })
    }

    // Only the top corners are rounded, since the sheet rises from the bottom. The bottom padding
    // is applied before navigationBarsPadding, so the buttons stay above the system navigation
    // bar.
    Column(
        modifier = modifier
            .clip(
                RoundedCornerShape(
                    topStart = 20.dp, topEnd = 20.dp
                )
            )
            .background(Color.White)
            .padding(bottom = 20.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // 标题栏
        BottomSheetTitleBar(
            Modifier, "", onClickCancel, {
                // The tab row fills the title bar's middle slot. The 60dp side padding keeps it
                // clear of the close action and the scan icon.
                TabRow(
                    selectedTabIndex = selectedTab,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(start = 60.dp, top = 8.dp, end = 60.dp, bottom = 8.dp),
                    containerColor = Color.Transparent,
                    contentColor = themeColor,
                    indicator = { tabPositions ->
                        TabRowDefaults.Indicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                            color = themeColor
                        )
                    },
                    divider = { HorizontalDivider(thickness = 1.dp, color = Color.Gray) }) {
                    // The indicator and each tab's colours are both driven by selectedTab. Tapping
                    // a tab only changes that index, and the LaunchedEffect above then loads
                    // official profiles if needed.
                    tabs.forEachIndexed { index, title ->
                        val isSelected = index == selectedTab
                        Tab(
                            selected = isSelected,
                            onClick = { selectedTab = index },
                            selectedContentColor = themeColor,
                            unselectedContentColor = Color(0xFF333333)
                        ) {
                            Text(
                                text = title,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                color = if (isSelected) themeColor else Color(0xFF333333),
                                fontSize = 15.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }, {
                // The scan result does not come back here. It arrives later through the
                // qrcodeResult parameter, which the LaunchedEffect above handles.
                Box(modifier = Modifier.clickable { onClickScan() }) {
                    Image(
                        painterResource(R.drawable.ic_profile_scan),
                        contentDescription = null,
                        modifier = Modifier.padding(15.dp)
                    )
                }
            })

        // 标签页内容
        val cannotDeleteText = stringResource(R.string.text_can_not_delete_profile)
        // cannotDeleteText is resolved in composition, because stringResource cannot be called
        // from the click lambda that shows the toast. Any tab index other than 0 shows the
        // official list.
        when (selectedTab) {
            // Add only opens the dialog. Rename first stores the profile, so the dialog opens in
            // rename mode. Share runs in the composition's scope, so it is cancelled if the sheet
            // leaves composition, while delete runs in viewModelScope.
            0 -> {
                // 我的配置文件
                MacroProfilesList(
                    modifier = Modifier
                        .height(360.dp)
                        .fillMaxWidth(),
                    uiState = uiState,
                    onClickProfile = { profile ->
                        viewModel.selectProfile(profile)
                    },
                    onClickAdd = {
                        showEditDialog.value = true
                    },
                    onClickRename = { profile ->
                        selectedEditProfile.value = profile
                        showEditDialog.value = true
                    },
                    onClickDelete = { profile ->
                        handleProfileDelete(context, cannotDeleteText, viewModel, uiStateHolder, onProfileChanged, profile)
                    },
                    onClickShare = { profile ->
                        scope.launch { shareProfileAndNotify(viewModel, profile, onClickShare) }
                    })
            }

            else -> {
                // 官方配置文件
                OfficialMacroProfilesList(
                    modifier = Modifier
                        .height(360.dp)
                        .fillMaxWidth(),
                    profiles = uiState.officialProfiles,
                    onClickDownload = { profile ->
                        scope.launch { downloadOfficialProfileAndNotify(viewModel, profile, onProfileChanged, context) }
                    })
            }
        }

        // 底部按钮
        Button(
            onClick = {
                uiState.selectedProfile?.let { profile ->
                    onClickConfirm(profile)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 100.dp, height = 40.dp),
            enabled = uiState.selectedProfile != null,
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(containerColor = themeColor),
        ) {
            // The button is enabled only while uiState.selectedProfile is non-null, and on click
            // it passes that profile to onClickConfirm.
            Text(stringResource(R.string.text_run))
        }
    }
}

/**
 * Returns the current value of a MutableState; reading it inside composition subscribes that scope
 * to changes.
 */
private fun stringStateValue(state: MutableState<String>): String = state.value

private fun intStateValue(state: MutableState<Int>): Int = state.value

/**
 * Writing the value triggers recomposition of every scope that read this state.
 */
private fun setIntStateValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Stores the index into the state through setIntStateValue.
 */
private fun selectIndex(index: Int, state: MutableState<Int>) {
    setIntStateValue(state, index)
}

/**
 * 处理profile点击事件
 *
 * ### 功能说明
 * - 检查点击的profile是否已经是当前选中项
 * - 如果是当前选中项，显示提示信息（Toast）
 * - 如果不是当前选中项，在ViewModel的作用域内启动协程处理该profile
 *
 * @param context Android上下文，用于显示Toast提示
 * @param alreadyCurrentNoticeText 提示信息文本
 * @param macroProfilesViewModel ViewModel实例，负责管理profile状态
 * @param uiState 当前UI状态State对象，不立即读取.value以避免快照订阅
 * @param onDismiss 关闭BottomSheet的回调函数，传入协程中执行
 * @param profile 被点击的profile对象
 */
private fun handleProfileClick(
    context: Context,
    alreadyCurrentNoticeText: String,
    macroProfilesViewModel: MacroProfilesViewModel,
    uiState: State<MacroProfilesUIState>,
    onDismiss: () -> Unit,
    profile: MacroProfile,
) {
    // 检查是否是当前选中的profile
    if (profile.identifier == uiState.value.selectedProfile?.identifier) {
        // 如果是当前选中的profile，显示提示信息
        Toast.makeText(context, alreadyCurrentNoticeText, Toast.LENGTH_SHORT).show()
    } else {
        // 在ViewModel的作用域内启动协程处理该profile
        macroProfilesViewModel.viewModelScope.launch(
            block = {
            macroProfilesViewModel.selectProfile(profile)
            onDismiss()
        }
        )
    }
}

/**
 * Profile重命名操作的处理函数
 *
 * ### 功能说明
 * 在给定的作用域内启动协程处理profile重命名。
 *
 * @param scope CoroutineScope，用于启动协程
 * @param macroProfilesViewModel ViewModel实例，负责重命名profile数据
 * @param onDismiss 传入协程中执行的回调函数
 * @param profile 需要重命名的profile对象
 */
private fun handleProfileRename(
    scope: CoroutineScope,
    macroProfilesViewModel: MacroProfilesViewModel,
    onDismiss: (MacroProfile) -> Unit,
    profile: MacroProfile,
) {
    // Only the callback runs, inside a new coroutine of the given scope, and it receives the
    // profile to rename.
    scope.launch(
        block = { onDismiss(profile) }
    )
}

/**
 * Profile打开操作的处理函数
 *
 * ### 功能说明
 * 在给定的作用域内启动协程处理打开profile。
 *
 * @param scope CoroutineScope，用于启动协程
 * @param macroProfilesViewModel ViewModel实例，负责打开profile数据
 * @param onDismiss 关闭BottomSheet的回调函数，传入协程中执行
 * @param context Context，传入协程中使用
 * @param profile 需要打开的profile对象
 */
private fun handleProfileOpen(
    scope: CoroutineScope,
    macroProfilesViewModel: MacroProfilesViewModel,
    onDismiss: () -> Unit,
    context: Context,
    profile: MacroProfile,
) {
    // Both steps run in one coroutine, so onDismiss runs only after selectProfile returns. If
    // scope is cancelled first, neither step runs.
    scope.launch(
        block = {
            macroProfilesViewModel.selectProfile(profile)
            onDismiss()
        }
    )
}

/**
 * Profile删除操作的处理函数
 *
 * ### 功能说明
 * 在给定的作用域内启动协程处理删除profile。
 *
 * @param scope CoroutineScope，用于启动协程
 * @param macroProfilesViewModel ViewModel实例，负责删除profile数据
 * @param onDismiss 关闭BottomSheet的回调函数，传入协程中执行
 * @param profile 需要删除的profile对象
 */
private fun handleProfileDelete(
    context: Context,
    cannotDeleteText: String,
    macroProfilesViewModel: MacroProfilesViewModel,
    uiState: State<MacroProfilesUIState>,
    onDismiss: () -> Unit,
    profile: MacroProfile,
) {
    // The selected profile cannot be deleted.
    if (profile.identifier == uiState.value.selectedProfile?.identifier) {
        // The selected profile is matched by identifier, read from the State at click time. In
        // that case the user gets a toast and nothing is deleted.
        Toast.makeText(context, cannotDeleteText, Toast.LENGTH_SHORT).show()
        return
    }
    // Runs in viewModelScope, so the delete is not cancelled when the sheet leaves composition.
    macroProfilesViewModel.viewModelScope.launch {
        // At the call site onDismiss is the sheet's onProfileChanged, which is passed on to
        // deleteProfileAndNotify.
        deleteProfileAndNotify(macroProfilesViewModel, profile, onDismiss)
    }
}

/**
 * Profile编辑对话框组件
 *
 * ### 功能说明
 * 提供用户编辑profile名称的UI，包含文本输入框和确认/取消按钮。
 * 支持新建模式和重命名模式，通过显示不同的标题来区分。
 *
 * @param showDialog 控制对话框显示的状态
 * @param currentName 当前profile名称，null或空表示新建模式
 * @param onConfirm 确认按钮点击回调，参数为用户输入的名称
 * @param onCancel 取消按钮点击回调
 */
@Composable
fun MacroProfileEditDialog(
    showDialog: MutableState<Boolean> = remember {
        // This default applies only when the caller passes no state; the dialog then manages its
        // own visibility.
        mutableStateOf(false)
    },
    currentName: String? = null,
    onConfirm: (String) -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // 初始化名称状态
    val nameState = remember {
        // Set from currentName only when the dialog first enters composition, because remember has
        // no key. The sheet removes the dialog from composition when it hides it, so each opening
        // starts from the profile's current name.
        mutableStateOf(currentName ?: "")
    }
    // 关闭对话框的回调
    val dismissDialog = remember(showDialog) {
        // 显式捕获showDialog，用于后续更新对话框显示状态
        {
            // A back press or outside tap on the outer Dialog only hides it; onCancel is not
            // called on this path.
            showDialog.value = false
        }
    }
    Dialog(
        onDismissRequest = dismissDialog
    ) {
        // This dismiss path hides the dialog and also calls onCancel, like the cancel button.
        val dismissAlertDialog = remember(showDialog, onCancel) {
            // 捕获showDialog和onCancel，用于关闭对话框并执行回调
            {
                showDialog.value = false
                onCancel()
            }
        }
        // The AlertDialog is nested inside the Dialog window, so either one's dismiss request can
        // close it, with the different effects noted above.
        AlertDialog(
            onDismissRequest = dismissAlertDialog,
            confirmButton = {
                MacroProfileEditConfirmButton(
                    onConfirm = onConfirm,
                    showDialog = showDialog,
                    nameState = nameState
                )
            },
            dismissButton = {
                val onCancelClick = remember(showDialog, onCancel) {
                    {
                        // The lambda is remembered with showDialog and onCancel as keys, so a new
                        // onCancel from the caller replaces the captured one.
                        showDialog.value = false
                        onCancel()
                    }
                }
                // 设置取消按钮点击时关闭对话框并执行取消回调
                Button(
                    onClick = onCancelClick
                ) {
                    Text(text = stringResource(R.string.text_cancel))
                }
            },
            title = {
                if (currentName.isNullOrEmpty()) {
                    // 新建时显示新建标题
                    Text(text = stringResource(id = R.string.text_new_config))
                } else {
                    // A null or empty currentName shows the new-config title; any other name shows
                    // the rename title.
                    Text(text = stringResource(id = R.string.text_rename_profile))
                }
            },
            text = {
                TextField(
                    value = dialogNameValue(nameState),
                    onValueChange = { newName ->
                        nameState.value = newName
                    },
                    modifier = Modifier,
                    label = {
                        Text(text = stringResource(R.string.text_input_profile_name))
                    }
                )
            }
        )
    }
}

/**
 * The text field and the confirm button both read the name through this helper.
 */
private fun dialogNameValue(state: MutableState<String>): String = state.value

// Confirm button of the edit dialog; only enabled while the entered name is not blank.
@Composable
private fun MacroProfileEditConfirmButton(
    showDialog: MutableState<Boolean>,
    nameState: MutableState<String>,
    onConfirm: (String) -> Unit
) {
    // The button is disabled while the name is empty or only whitespace. A name that is not blank
    // is passed as typed, including any leading or trailing spaces.
    Button(
        onClick = { MacroProfileEditConfirm(showDialog, nameState, onConfirm) },
        enabled = dialogNameValue(nameState).isNotBlank()
    ) {
        Text(text = stringResource(R.string.macro_profile_rename_confirm))
    }
}

private fun MacroProfileEditConfirm(
    showDialog: MutableState<Boolean>,
    nameState: MutableState<String>,
    onConfirm: (String) -> Unit
) {
    // onConfirm runs before the dialog hides, so the caller gets the name while the dialog is
    // still visible.
    onConfirm(dialogNameValue(nameState))
    showDialog.value = false
}

/**
 * The list shows one row per stored profile, then a trailing Add row. An empty list shows only the
 * Add row.
 */
@Composable
fun MacroProfilesList(
    modifier: Modifier = Modifier,
    uiState: MacroProfilesUIState = MacroProfilesUIState(),
    onClickProfile: (MacroProfile) -> Unit = {},
    onClickAdd: () -> Unit = {},
    onClickRename: (MacroProfile) -> Unit = {},
    onClickDelete: (MacroProfile) -> Unit = {},
    onClickShare: (MacroProfile) -> Unit = {}
) {
    LazyColumn(
        modifier = modifier
    ) {
        // Rows are keyed by position only, so inserting or deleting a profile shifts which state
        // each row position holds.
        items(uiState.profiles.size) { index ->
            MacroProfileListItemContent(
                index, uiState.profiles, onClickProfile, uiState, onClickRename, onClickDelete, onClickShare
            )
        }

        // Trailing entry for adding a new profile
        item {
            MacroProfileAdd(modifier = Modifier, onClickAdd = onClickAdd)
        }
    }
}

/**
 * The whole 40dp-high row is the click target, not just the icon or the label.
 */
@Composable
fun MacroProfileAdd(
    modifier: Modifier = Modifier,
    onClickAdd: () -> Unit = {}
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(40.dp)
            .fillMaxWidth()
            .clickable(onClick = onClickAdd)
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_macro_profile_add),
            contentDescription = null,
            modifier = Modifier.padding(start = 20.dp)
        )

        Spacer(modifier = Modifier.width(7.dp))

        Text(
            text = stringResource(id = R.string.text_macro_add_profile),
            color = themeColor,
            fontWeight = FontWeight.Medium,
            fontSize = 15.sp
        )
    }
}

@Composable
fun OfficialMacroProfilesList(
    modifier: Modifier = Modifier,
    profiles: List<MacroProfile> = emptyList(),
    onClickDownload: (MacroProfile) -> Unit = {}
) {
    LazyColumn(modifier = modifier) {
        // Each row is built by calling the lambda returned by OfficialMacroProfileItemContent,
        // with the item scope and the row index.
        items(profiles.size) {
            OfficialMacroProfileItemContent(profiles, onClickDownload)(this, it)
        }
    }
}

// A single row of the macro profile list: selection icon, name and the
// share / rename / delete buttons.
@Composable
fun MacroProfileListItem(
    modifier: Modifier = Modifier,
    profile: MacroProfile,
    isSelected: Boolean = false,
    onClickRename: (MacroProfile) -> Unit = {},
    onClickDelete: (MacroProfile) -> Unit = {},
    onClickShare: (MacroProfile) -> Unit = {},
) {
    Column(
        modifier = modifier
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .fillMaxWidth()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services read only the profile
            // name.
            Image(
                painter = painterResource(
                    id = if (isSelected) R.drawable.ic_list_checked_icon else R.drawable.ic_list_unchecked_icon
                ),
                contentDescription = null,
            )

            Spacer(modifier = Modifier.width(7.dp))

            // Long names are cut to one line with an ellipsis, so every row keeps the same height.
            Text(
                text = profile.name,
                color = Color(0xFF282425),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The offset moves the action buttons 24dp to the right when drawn but does not change the
        // space they take in layout.
        Row(
            modifier = Modifier.offset(x = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The share and rename boxes have a fixed 80 by 30dp size. The delete box is a 30dp
            // square holding only an icon.
            Box(
                modifier = Modifier
                    .size(80.dp, 30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable { onClickShare(profile) }
            ) {
                Text(
                    text = stringResource(R.string.text_share),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 12.sp,
                    color = Color(0xFF333333)
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            Box(
                modifier = Modifier
                    .size(80.dp, 30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable { onClickRename(profile) }
            ) {
                Text(
                    text = stringResource(R.string.text_macro_rename),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 12.sp,
                    color = Color(0xFF333333)
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable { onClickDelete(profile) }
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_macro_profile_delete),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }
}

/**
 * The name takes all width left after the fixed 80dp download box and a 12dp gap, and wraps to at
 * most two lines before it is cut off.
 */
@Composable
fun OfficialMacroProfileListItem(
    modifier: Modifier = Modifier,
    profile: MacroProfile,
    onClickDownload: (MacroProfile) -> Unit = {}
) {
    Row(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 12.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = profile.name,
            color = Color(0xFF282425),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(12.dp))
        // Only the 80 by 30dp box is clickable, so a tap on the name does not trigger
        // onClickDownload.
        Box(
            modifier = Modifier
                .size(80.dp, 30.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFF5F5F5))
                .clickable { onClickDownload(profile) },
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = stringResource(R.string.text_download),
                color = Color(0xFF333333),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The preview uses a name far longer than the row is wide, to show the single-line ellipsis, and
 * an unselected row.
 */
@Preview
@Composable
fun MacroProfileListItemPreview() {
    MacroProfileListItem(
        Modifier, MacroProfile(
            "asdasd", "testtesttesttestttesttesttesttesttesttest", listOf(
                MacroStep(
                    emptyList(), 20L
                )
            )
        ), false
    )
}
