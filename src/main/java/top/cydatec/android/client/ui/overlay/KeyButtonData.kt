package top.cydatec.android.client.ui.overlay

// 封装按键数据的模型类
data class KeyButtonData(val keyValue: Int, val keyString: String)
