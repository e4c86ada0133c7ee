package top.cydatec.android.client.ui.components

/**
 * 主应用页面的Tab类型
 */
enum class MainTabType {
	/**
	 * 设备管理Tab
	 */
	DEVICE_MANAGER,
	
	/**
	 * 远程相册Tab
	 */
	REMOTE_ALBUM
}
