package top.cydatec.android.client.ui.components.bottomsheets

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesUIState
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel

private fun stringStateValue(state: MutableState<String>): String = state.value

private fun intStateValue(state: MutableState<Int>): Int = state.value

private fun setIntStateValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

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
            block = MacroProfileClickAction(
                profilesViewModel = macroProfilesViewModel,
                profile = profile,
                onDismiss = onDismiss
            )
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
    // Runs in the caller's scope, so cancelling that scope cancels the rename. The click path uses
    // viewModelScope instead.
    scope.launch(
        block = MacroProfileRenameAction(
            profilesViewModel = macroProfilesViewModel,
            profile = profile,
            onDismiss = onDismiss
        )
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
    // Runs in the caller's scope, so cancelling that scope cancels the open as well.
    scope.launch(
        block = MacroProfileOpenAction(
            profilesViewModel = macroProfilesViewModel,
            profile = profile,
            onDismiss = onDismiss,
            context = context
        )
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
    scope: CoroutineScope,
    macroProfilesViewModel: MacroProfilesViewModel,
    onDismiss: () -> Unit,
    profile: MacroProfile,
) {
    // Runs in the caller's scope. Cancelling that scope stops the delete coroutine at its next
    // suspension point.
    scope.launch(
        block = MacroProfileDeleteAction(
            profilesViewModel = macroProfilesViewModel,
            profile = profile,
            onDismiss = onDismiss
        )
    )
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
        // This composable only ever writes false to showDialog. Showing the dialog is left to
        // whoever calls it.
        mutableStateOf(false)
    },
    currentName: String? = null,
    onConfirm: (String) -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // 初始化名称状态
    val nameState = remember {
        // Keyed on nothing, so currentName seeds the field only on first composition; a later
        // currentName leaves the typed text as it is. Null starts the field empty.
        mutableStateOf(currentName ?: "")
    }
    // 关闭对话框的回调
    val dismissDialog = remember(showDialog) {
        // 显式捕获showDialog，用于后续更新对话框显示状态
        {
            showDialog.value = false
        }
    }
    // Dismissing the outer Dialog only hides it and never calls onCancel. Only the AlertDialog
    // dismissal and the cancel button run onCancel.
    Dialog(
        onDismissRequest = dismissDialog
    ) {
        // Keyed on showDialog and onCancel, so a new state object or callback from the caller
        // replaces the captured one.
        val dismissAlertDialog = remember(showDialog, onCancel) {
            // 捕获showDialog和onCancel，用于关闭对话框并执行回调
            {
                // The flag is cleared before onCancel runs, so the callback already sees the
                // dialog as hidden.
                showDialog.value = false
                onCancel()
            }
        }
        AlertDialog(
            onDismissRequest = dismissAlertDialog,
            confirmButton = {
                MacroProfileEditDialogConfirmButton(
                    onConfirm = onConfirm,
                    showDialog = showDialog,
                    nameState = nameState
                )
            },
            dismissButton = {
                val onCancelClick = remember(showDialog, onCancel) {
                    {
                        // Same order as the AlertDialog dismissal: hide first, then call onCancel.
                        showDialog.value = false
                        onCancel()
                    }
                }
                // 设置取消按钮点击时关闭对话框并执行取消回调
                Button(
                    onClick = onCancelClick
                ) {
                    dismissButtonLabel()
                }
            },
            title = {
                if (currentName.isNullOrEmpty()) {
                    // 新建时显示新建标题
                    Text(text = stringResource(id = R.string.text_new_config))
                } else {
                    // Any non-empty name, even one of only spaces, shows the rename title. Null or
                    // empty shows the new-profile title.
                    Text(text = stringResource(id = R.string.text_rename_profile))
                }
            },
            text = {
                TextField(
                    value = dialogNameValue(nameState),
                    onValueChange = { newName ->
                        setDialogName(nameState, newName)
                    },
                    modifier = Modifier,
                    label = {
                        nameFieldLabel()
                    }
                )
            }
        )
    }
}

/**
 * Reading value subscribes the calling composition scope, so each keystroke recomposes the text
 * slot that calls this.
 */
private fun dialogNameValue(state: MutableState<String>): String = state.value
