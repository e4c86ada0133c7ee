package top.cydatec.android.client.ui.viewmodel

/**
 * 当前配置切换时更新宏选中的配置信息（当前为空操作）
 */
internal suspend fun GMGamepadSettingsViewModel.updateCurrentMacroSelectProfileAction() {
}
