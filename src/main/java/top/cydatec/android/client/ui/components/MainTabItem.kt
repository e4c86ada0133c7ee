package top.cydatec.android.client.ui.components

import kotlinx.serialization.Serializable

/**
 * 主界面Tab项数据类
 */
@Serializable
data class MainTabItem(
	val title: String,
	val imageId: Int = 0,
	val selectedImageId: Int = 0,
	/**
	 * 对应的Tab类型
	 */
	val tab: MainTabType = MainTabType.DEVICE_MANAGER
)
