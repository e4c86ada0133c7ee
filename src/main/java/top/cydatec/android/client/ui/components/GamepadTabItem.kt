package top.cydatec.android.client.ui.components

/**
 * 二级标签页数据类，描述单个配置类别的显示信息。
 * @param title 显示标题
 * @param imageId 标题图片资源ID
 * @param tab 对应的Tab枚举
 */
data class GamepadTabItem(val title: String, val imageId: Int = 0, val tab: GamepadTabType = GamepadTabType.KEY)
