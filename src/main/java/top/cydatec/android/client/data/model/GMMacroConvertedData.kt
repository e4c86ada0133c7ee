package top.cydatec.android.client.data.model

/**
 * 宏转换数据
 *
 * @property macroKey     宏映射的按键
 * @property macroData    实际映射的宏
 * @property supportKeyList 虚拟手柄支持的类型
 */
data class GMMacroConvertedData(
    val macroKey: GamepadKey,
    val macroData: MacroData,
    val supportKeyList: List<GamepadKey>,
)
