/*
 * Holds the main tab bar's tab list and selected tab; the default selection uses a literal title,
 * and MainTabViewModel replaces both fields during init.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.MainTabItem
import top.cydatec.android.client.ui.components.MainTabType

/**
 * The default tabItems list is empty until the view model fills it.
 */
data class MainTabUIState(
    var tabItems: List<MainTabItem> = listOf(),
    var selectedTabItem: MainTabItem = MainTabItem(
        "外设管理",
        R.drawable.tab_device,
        R.drawable.tab_device_selected,
        MainTabType.DEVICE_MANAGER,
    )
)
