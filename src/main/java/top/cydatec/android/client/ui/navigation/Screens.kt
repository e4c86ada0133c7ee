/*
 * Lists the app's navigation destinations as singleton objects, each holding the route string used
 * to navigate to it, and decides from a route which screens show the bottom navigation bar.
 */
package top.cydatec.android.client.ui.navigation

sealed class Screens(val route: String) {
    data object Splash : Screens("splash_route")
    data object Home : Screens("home_route")
    data object DeviceFunction : Screens("device_function")
    data object AlbumList : Screens("album_list")
    data object ScanQRCode : Screens("scan_qrcode")
    data object ConfigManage : Screens("config_manage_route")
    data object Settings : Screens("settings")
    data object TabHome : Screens("tab_home_route")
    data object DeviceOta : Screens("device_ota_route")
    data object DeviceSelect : Screens("device_select_route")
    data object TouchConfigure : Screens("touch_configure_route")
    data object TouchHelp : Screens("touch_help_route")
    data object DeviceConnecting : Screens("device_connecting")
    data object KeyTest : Screens("key_test")
    data object GamepadSetting : Screens("gamepad_setting_route")
    data object MediaBrowser : Screens("media_browser")
    data object About : Screens("about_route")
    data object JoyMiTest : Screens("joymi_test_route")
    data object WebView : Screens("web_view_route")
    
    companion object {
        /**
         * Returns true only for the Home and About routes; a null route or any other one, such as
         * "settings", gives false, so the bar is hidden on every other screen.
         */
        fun showsBottomNav(route: String?): Boolean {
            return route == Home.route || route == About.route
        }
    }
}
