package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * 游戏手柄宏设置界面UI状态数据类
 *
 * 该类定义了宏设置界面的状态模型，包括宏录制状态、宏数据配置等。
 *
 * @property isMacroChanged 标记宏数据是否被修改
 * @property selectedSegmentIndex 当前选中的分段索引
 * @property recordKeyLinearList 按键宏的线性数据列表
 * @property recordingKeyLinearList 正在录制的线性数据列表
 * @property recordingKeyList 当前正在录制的按键步骤列表
 * @property isRecording 当前是否正在录制宏
 * @property isMaximumStepReached 是否已经达到最大录制步骤数
 * @property maxKeepTime 宏单步最大保持时间限制（毫秒），默认60000ms（60秒）
 * @property maxIntervalTime 宏单步最大间隔时间限制（毫秒），默认60000ms（60秒）
 * @property maxCycleTime 宏最大循环时间限制（毫秒），默认20475ms
 * @property loopInterval 宏循环间隔时间（毫秒），默认5ms
 * @property loopMode 宏循环模式标识，默认1
 * @property macroKeyIndexes 宏类型与索引的对应列表
 * @property macroData 当前编辑的宏数据对象，为null表示宏数据尚未初始化
 * @property originalMacroData 原始宏数据备份
 * @property supportKeyList 当前宏支持的按键列表
 * @property macroDataMap 以宏类型为键存储对应宏数据的映射
 * @property macroSupportKeyMap 宏类型与支持按键的映射关系
 * @property keyPositions 游戏手柄各边的按键位置信息
 * @property selectedProfile 当前选中的宏配置，可为null
 */
data class GMMacroSettingState(
    var isMacroChanged: Boolean = false,
    var selectedSegmentIndex: Int = 0,
    var recordKeyLinearList: List<MacroRecordLinearData> = emptyList(),
    var recordingKeyLinearList: List<MacroRecordLinearData> = emptyList(),
    var recordingKeyList: List<MacroStepInfo> = emptyList(),
    var isRecording: Boolean = false,
    var isMaximumStepReached: Boolean = false,
    var maxKeepTime: Int = 60000,
    var maxIntervalTime: Int = 60000,
    var maxCycleTime: Int = 20475,
    var loopInterval: Int = 5,
    var loopMode: Int = 1,
    var macroKeyIndexes: List<Pair<MacroKeyType, Int>> = emptyList(),
    var macroData: MacroData? = null,
    var originalMacroData: MacroData? = null,
    var supportKeyList: List<GamepadKey> = emptyList(),
    var macroDataMap: Map<MacroKeyType, MacroData> = emptyMap(),
    var macroSupportKeyMap: Map<MacroKeyType, List<GamepadKey>> = emptyMap(),
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = emptyMap(),
    var selectedProfile: MacroProfile? = null,
    var isLoading: Boolean = false,
    var recordKeyLinearList2: List<MacroRecordLinearData> = emptyList(),
    var editKeyLinearListCache: List<MacroStepInfo> = emptyList(),
    var canUndoDragWhileRecording: Boolean = false,
    var canRedoDragWhileRecording: Boolean = false,
    var childKeyList: List<GamepadKey> = emptyList(),
    var selectedKeyList: List<GamepadKey> = emptyList(),
    var isPlaying: Boolean = false,
    var isCapturing: Boolean = false
)
