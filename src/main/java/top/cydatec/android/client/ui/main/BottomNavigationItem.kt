/*
 * Pairs a tab label, drawable id and route; the list builder returns two tabs, for the Home and
 * About routes.
 */
package top.cydatec.android.client.ui.main

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.navigation.Screens

data class BottomNavigationItem(
    val label: String = "",
    val imageId: Int = 0,
    val route: String = ""
){
    /**
     * Reads none of the receiver's fields, so a default instance yields the same list.
     */
    fun bottomNavigationItems(): List<BottomNavigationItem> {
        return listOf(
            BottomNavigationItem(
                label = "外设管理",
                imageId = R.drawable.tab_device,
                route = Screens.Home.route
            ),
            BottomNavigationItem(
                label = "关于我们",
                imageId = R.drawable.tab_iine,
                route = Screens.About.route
            ),
        )
    }
}
