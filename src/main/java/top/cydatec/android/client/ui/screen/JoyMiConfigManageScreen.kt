/*
 * Renders the saved gamepad profiles as a lazy list and manages their create, rename and delete
 * dialogs. The screen collects the view model's profile list and the id being applied, and passes
 * the list item work to ProfileItemContent. The create dialog is driven by a local flag. The
 * rename and delete dialogs are driven by nullable profile holders: a non-null profile opens the
 * matching dialog and null closes it. Blank names are rejected in the confirm callbacks, and valid
 * names are trimmed before they reach the view model. ProfileCard keeps its own menu flag and
 * shows a spinner instead of the menu while its profile is applying.
 */
package top.cydatec.android.client.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.GamepadProfileViewModel

/**
 * JoyMi 配置管理页：上方是“设备配置”入口（直接编辑手柄上的配置），下方是本机保存的配置列表，
 * 可新建、重命名、删除，或把某个配置写入手柄。点击配置进入离线编辑。
 */
@Composable
fun JoyMiConfigManageScreen(
    navController: NavController,
    viewModel: GamepadProfileViewModel = hiltViewModel(),
    onGamepadSettingClick: () -> Unit = {},
    onProfileClick: (String) -> Unit = {},
) {
    // The context is captured here for the toasts in the dialog callbacks and is also handed to
    // the list item content.
    val context = LocalContext.current
    // Delegated with by, so any new profile list recomposes this screen, including the switch
    // between the empty hint and the rows.
    val profiles by viewModel.profiles.collectAsState()
    // Kept as the State object rather than unwrapped, and handed whole to ProfileItemContent.
    val applyingProfileId = viewModel.applyingProfileId.collectAsState()
    // These two holders stay as MutableState objects instead of delegates because
    // ProfileItemContent receives them and can set them; the dialogs below read them.
    val showRenameDialog = remember { mutableStateOf<GamepadProfile?>(null) }
    val showDeleteDialog = remember { mutableStateOf<GamepadProfile?>(null) }
    // Only this function touches the create flag, so a plain delegate is enough.
    var showCreateDialog by remember { mutableStateOf(false) }

    // stringResource can only run during composition, so the texts are read here; the toast
    // lambdas that use them run later, outside composition.
    val applySuccessText = stringResource(R.string.text_apply_successful)
    val applyFailText = stringResource(R.string.text_apply_failed_retry)
    val emptyNameText = stringResource(R.string.text_profile_can_not_be_empty)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        AppBar(
            title = stringResource(R.string.title_config_manage),
            actions = {
                IconButton(
                    onClick = { showCreateDialog = true },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    content = JoyMiConfigManageScreenSingletons.addConfigIcon
                )
            },
            onBack = { navController.navigateUp() }
        )
        // The list fills the space under the app bar, with 16dp outer padding and 12dp between
        // items.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = JoyMiConfigManageScreenSingletons.sectionHeaderItem)
            // The device card does no navigation itself; the click goes straight to
            // onGamepadSettingClick.
            item {
                Card(
                    onClick = onGamepadSettingClick,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    content = JoyMiConfigManageScreenSingletons.configCardContent
                )
            }
            item { SectionHeader(title = stringResource(R.string.text_my_config)) }
            // An empty list produces a single hint item instead of profile rows.
            if (profiles.isEmpty()) {
                item(content = JoyMiConfigManageScreenSingletons.emptyHintItem)
            } else {
                // ProfileItemContent returns a function that is called with the item scope and an
                // index, as the items call below shows.
                val itemContent = ProfileItemContent(
                    items = profiles,
                    onClickProfile = onProfileClick,
                    viewModel = viewModel,
                    applySuccessText = applySuccessText,
                    applyFailText = applyFailText,
                    context = context,
                    applyingProfileId = applyingProfileId,
                    showRenameDialog = showRenameDialog,
                    showDeleteDialog = showDeleteDialog,
                )
                // Keying by profile id lets each row keep its remembered state, such as a card's
                // menu flag, when profiles are added, removed or reordered; LazyColumn rejects
                // duplicate keys, so ids must be unique.
                items(count = profiles.size, key = { profiles[it].id }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }

    // The create dialog stays open until a valid confirm or a dismiss clears the flag.
    if (showCreateDialog) {
        ProfileNameDialog(
            title = stringResource(R.string.text_create_config),
            initialName = stringResource(R.string.text_new_config),
            onConfirm = { name ->
                if (name.isBlank()) {
                    // isBlank is also true for whitespace-only input, so "   " is rejected; the
                    // dialog stays open for another try.
                    Toast.makeText(context, emptyNameText, Toast.LENGTH_SHORT).show()
                } else {
                    // Surrounding spaces are removed first, e.g. "  Race  " is stored as "Race".
                    viewModel.createProfile(name.trim())
                    showCreateDialog = false
                }
            },
            onDismiss = { showCreateDialog = false }
        )
    }

    // The rename dialog starts from the profile's current name and is closed by setting the holder
    // back to null.
    showRenameDialog.value?.let { profile ->
        ProfileNameDialog(
            title = stringResource(R.string.text_rename_config),
            initialName = profile.name,
            onConfirm = { name ->
                if (name.isBlank()) {
                    Toast.makeText(context, emptyNameText, Toast.LENGTH_SHORT).show()
                } else {
                    // Renaming targets the profile by id, with the trimmed name, and only then
                    // closes the dialog.
                    viewModel.renameProfile(profile.id, name.trim())
                    showRenameDialog.value = null
                }
            },
            onDismiss = { showRenameDialog.value = null }
        )
    }

    // Unlike rename, deletion passes the whole profile object to the view model, not only its id.
    showDeleteDialog.value?.let { profile ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = JoyMiConfigManageScreenSingletons.deleteConfigText,
            text = { Text(text = stringResource(R.string.text_delete_config_confirm)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteProfile(profile)
                        showDeleteDialog.value = null
                    },
                    content = JoyMiConfigManageScreenSingletons.confirmButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog.value = null },
                    content = JoyMiConfigManageScreenSingletons.cancelButtonText
                )
            }
        )
    }
}

/** 新建和重命名共用的名称输入框。 */
@Composable
private fun ProfileNameDialog(
    title: String,
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so initialName is read only when the dialog enters composition; after
    // each close and reopen the field starts again from the new initial name.
    var name by remember { mutableStateOf(initialName) }
    // Confirm passes the raw text and does not close the dialog; checking, trimming and closing
    // are left to the caller's callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = JoyMiConfigManageScreenSingletons.configNameText,
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, content = JoyMiConfigManageScreenSingletons.confirmTextButton)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = JoyMiConfigManageScreenSingletons.cancelTextButton)
        }
    )
}

/**
 * A small grey label with 4dp horizontal padding, used to title a section of the list.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 4.dp),
        color = Color(0xFF666666),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * A centred placeholder text with 32dp above and below it.
 */
@Composable
internal fun EmptyProfilesHint() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = stringResource(R.string.text_no_profiles), color = Color(0xFF999999), fontSize = 14.sp)
    }
}

/** 一个已保存配置的卡片：点击进入编辑；更多菜单里可写入手柄、重命名、删除。 */
@Composable
internal fun ProfileCard(
    profile: GamepadProfile,
    isApplying: Boolean,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onApply: () -> Unit,
) {
    // Each card remembers its own menu flag, so only one card's menu opens on a tap.
    var showMenu by remember { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // The name has weight 1f, so it takes whatever width the badge and the menu leave and is
        // cut to one ellipsized line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = profile.name,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The in-use badge and its 8dp gap appear only for the active profile.
            if (profile.isActive) {
                Text(text = stringResource(R.string.text_in_use), color = themeColor, fontSize = 12.sp)
                Spacer(modifier = Modifier.width(8.dp))
            }
            // While applying, the spinner replaces the menu button entirely, so no menu action can
            // start; 12dp padding around a 20dp indicator gives a 44dp slot.
            if (isApplying) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(12.dp)
                        .size(20.dp),
                    color = themeColor,
                    strokeWidth = 2.dp
                )
            } else {
                // The Box anchors the DropdownMenu to the button that opens it.
                Box {
                    IconButton(onClick = { showMenu = true }, content = JoyMiConfigManageScreenSingletons.moreVertIcon)
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Each menu item closes the menu before it runs its callback.
                        DropdownMenuItem(
                            text = JoyMiConfigManageScreenSingletons.applyToDeviceText,
                            onClick = {
                                showMenu = false
                                onApply()
                            },
                            leadingIcon = JoyMiConfigManageScreenSingletons.keyIcon
                        )
                        DropdownMenuItem(
                            text = JoyMiConfigManageScreenSingletons.renameText,
                            onClick = {
                                showMenu = false
                                onRename()
                            },
                            leadingIcon = JoyMiConfigManageScreenSingletons.editIcon
                        )
                        // No confirmation is asked here; what onDelete does is left to the caller.
                        DropdownMenuItem(
                            text = JoyMiConfigManageScreenSingletons.deleteTintedText,
                            onClick = {
                                showMenu = false
                                onDelete()
                            },
                            leadingIcon = JoyMiConfigManageScreenSingletons.deleteIcon
                        )
                    }
                }
            }
        }
    }
}
