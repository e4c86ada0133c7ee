package top.cydatec.android.client.ui.components

/**
 * 辅助类：存储媒体信息
 */
data class MediaItem(
	val url: String,
	val type: String,
	val fileName: String,
)
