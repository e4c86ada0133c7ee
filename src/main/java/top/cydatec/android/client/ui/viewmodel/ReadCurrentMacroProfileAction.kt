package top.cydatec.android.client.ui.viewmodel

/**
 * 读取当前配置的宏配置（当前为空操作）
 */
internal suspend fun GMGamepadSettingsViewModel.readCurrentMacroProfileAction() {
}
