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
    // The State holder is kept alongside the delegated value because handleProfileDelete receives
    // the holder itself.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val showEditDialog = remember { mutableStateOf(false) }
    // Holds the profile being edited, or null when creating one.
    val selectedEditProfile = remember { mutableStateOf<MacroProfile?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var codeResult by rememberSaveable { mutableStateOf("") }
    val tabs = listOf(
        stringResource(id = R.string.text_macro_tab_my_profiles),
        stringResource(id = R.string.text_macro_tab_official_profiles)
    )
    // Index 0 is the user's profiles and 1 the official ones. This must match the order of tabs,
    // since tabPositions[selectedTab] is indexed with it.
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // 监听Tab切换，加载官方配置文件
    LaunchedEffect(selectedTab) {
        // Official profiles load only when tab 1 is shown and the list is still empty. An empty
        // result triggers another load on each later switch to that tab.
        if (selectedTab == 1 && uiState.officialProfiles.isEmpty()) {
            viewModel.loadOfficialProfiles()
        }
    }

    // 监听二维码扫描结果
    LaunchedEffect(qrcodeResult) {
        if (qrcodeResult.isNotEmpty()) {
            // 从二维码内容中提取配置文件ID
            val regex = Regex("profile=([\\w-]+)")
            val matchResult = regex.find(qrcodeResult)
            val profileId = matchResult?.groupValues?.getOrNull(1)

            // The saved codeResult stops the same scan from being imported twice when this effect
            // runs again with an unchanged qrcodeResult, such as after the sheet re-enters
            // composition. It survives configuration changes because it uses rememberSaveable.
            if (profileId != null && codeResult != qrcodeResult) {
                codeResult = qrcodeResult
                val profile = viewModel.getProfile(profileId)
                if (profile != null) {
                    // The imported copy gets a fresh uppercase random UUID so it never reuses the
                    // shared profile's id. All other fields come from the fetched profile.
                    val uuid = UUID.randomUUID().toString().uppercase()
                    viewModel.insertProfile(
                        profile.copy(
                            id = uuid
                        )
                    )
                } else {
                    Toast.makeText(
                        context, context.getString(R.string.text_profile_not_found), Toast.LENGTH_SHORT
                    ).show()
                }
                // Runs whether or not the profile was found, but only when an id was parsed from a
                // scan not handled before.
                addFinished()
            }
        }
    }

    // 初始化当前选中的配置文件
    LaunchedEffect(currentProfile) {
        if (currentProfile != null) {
            // Pushes each non-null profile from the caller into the ViewModel selection. A null
            // leaves the current selection unchanged.
            viewModel.selectProfile(currentProfile)
        }
    }

    // 编辑对话框
    if (showEditDialog.value) {
        // Null when the dialog was opened through onCreateProfile, which never sets
        // selectedEditProfile.
        val profileToEdit = selectedEditProfile.value
        MacroProfileEditDialog(
            showEditDialog,
            profileToEdit?.name,
            { name ->
                viewModel.viewModelScope.launch {
                    // Launched in viewModelScope so the save is not cancelled when this sheet
                    // leaves composition. The holder is passed instead of its current value.
                    saveEditedProfile(selectedEditProfile, viewModel, name, onProfileChanged)
                }
                // Clears the edit target so the next opening without onEditProfile starts from a
                // null profile.
                selectedEditProfile.value = null
            },
            {
                selectedEditProfile.value = null
            })
    }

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
            null, null, onClickCancel, {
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
        // Any index other than 0 shows the official list.
        when (selectedTab) {
            0 -> {
                // 我的配置文件
                MacroProfilesList(
                    modifier = Modifier
                        .height(360.dp)
                        .fillMaxWidth(),
                    uiState = uiState,
                    onSelect = { profile ->
                        viewModel.selectProfile(profile)
                    },
                    onCreateProfile = {
                        showEditDialog.value = true
                    },
                    onEditProfile = { profile ->
                        selectedEditProfile.value = profile
                        showEditDialog.value = true
                    },
                    onDeleteProfile = { profile ->
                        handleProfileDelete(context, cannotDeleteText, viewModel, uiStateHolder, onProfileChanged, profile)
                    },
                    onShareProfile = { profile ->
                        handleProfileShare(scope, viewModel, onClickShare, profile)
                    })
            }

            else -> {
                // 官方配置文件
                OfficialMacroProfilesList(
                    modifier = Modifier
                        .height(360.dp)
                        .fillMaxWidth(),
                    profiles = uiState.officialProfiles,
                    onSelect = { profile ->
                        handleOfficialProfileSelect(scope, viewModel, onProfileChanged, context, profile)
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
            Text(stringResource(R.string.text_run))
        }
    }
}
