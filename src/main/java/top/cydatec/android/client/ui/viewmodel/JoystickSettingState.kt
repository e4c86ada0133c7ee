/*
 * Holds the editable settings for two joysticks, with each per-side setting stored as a Pair whose
 * first element feeds the leading fields of JoystickData and whose second feeds the trailing ones.
 * The two availability flags decide which side indices can be selected. validJoystickSelectIndex
 * maps any index onto one of those sides. convertToJoystickData flattens both halves into one
 * JoystickData, with a literal 0 between them.
 */
package top.cydatec.android.client.ui.viewmodel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.utils.UIText

/**
 * A data class with var properties, so it gets equals and copy over every field, including the two
 * reset flags at the end.
 */
data class JoystickSettingState(
    /**
     * 移动端的虚拟摇杆是否已改变
     */
    var isJoystickChanged: Boolean = false,
    /**
     * 记录虚拟摇杆的原始值
     */
    var originalJoystickData: JoystickData? = null,
    // ☆☆☆☆☆【Joystick】☆☆☆☆☆
    /**
     * 当前选择的摇杆索引
     */
    var joystickSelectIndex: Int = 0,
    /**
     * 是否支持左摇杆
     */
    var isHasLeftRock: Boolean = true,
    /**
     * 是否支持右摇杆
     */
    var isHasRightRock: Boolean = true,
    /**
     * X轴是否反转
     */
    var isXAxisChanged: Pair<Boolean, Boolean> = false to false,
    /**
     * Y轴是否反转
     */
    var isYAxisChanged: Pair<Boolean, Boolean> = false to false,
    /**
     * 摇杆死区
     */
    var rockerDeadZone: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>> = 0f..100f to 0f..100f,
    /**
     * 摇杆响应曲线
     */
    var rockerCurve: Pair<CurveProfile, CurveProfile> = CurveProfile(
        UIText.StringResource(R.string.text_profile_custom), IntOffset(85, 85) to IntOffset(170, 170)
    ) to CurveProfile(
        UIText.StringResource(R.string.text_profile_custom), IntOffset(85, 85) to IntOffset(170, 170)
    ),
    /**
     * 摇杆配置曲线列表
     */
    var defaultCurveProfiles: List<CurveProfile> = listOf(
        CurveProfile(
            UIText.StringResource(R.string.text_profile_default), IntOffset(85, 85) to IntOffset(170, 170)
        ), CurveProfile(
            UIText.StringResource(R.string.text_profile_fast), IntOffset(36, 36) to IntOffset(144, 216)
        ), CurveProfile(
            UIText.StringResource(R.string.text_profile_slow), IntOffset(36, 36) to IntOffset(220, 144)
        ), CurveProfile(
            UIText.StringResource(R.string.text_profile_smooth), IntOffset(160, 160) to IntOffset(220, 165)
        ), CurveProfile(
            UIText.StringResource(R.string.text_profile_precise), IntOffset(65, 65) to IntOffset(72, 108)
        )
    ),
    /**
     * 摇杆中心点位置
     */
    var joystickCenterPoint: Pair<Offset, Offset> = Offset(0f, 0f) to Offset(0f, 0f),
    /**
     * 摇杆坐标
     */
    var joystickValue: Pair<IntOffset, IntOffset> = IntOffset(128, 128) to IntOffset(128, 128),
    var curve1ShouldResetIndex: Boolean = false,
    var curve2ShouldResetIndex: Boolean = false,
) {
    /**
     * 获取可用的摇杆侧索引列表
     * @return [0] 左摇杆, [1] 右摇杆，都不支持时返回 [0, 1]
     */
    fun availableJoystickSides(): List<Int> {
        // Indices are added in ascending order, so the result is [0], [1] or [0, 1].
        val sides = mutableListOf<Int>()
        if (isHasLeftRock) sides.add(0)
        if (isHasRightRock) sides.add(1)
        // When both flags are false, both sides are still offered rather than an empty list, so
        // callers can always take an element.
        return if (sides.isEmpty()) listOf(0, 1) else sides
    }

    /**
     * 校验摇杆选择索引，若无效则返回第一个可用索引
     */
    fun validJoystickSelectIndex(value: Int = joystickSelectIndex): Int {
        // The available list is never empty, so first() below cannot throw.
        val available = availableJoystickSides()
        // For example, with isHasLeftRock false and value 0, available is [1] and 1 is returned;
        // with both flags true, 0 and 1 pass through unchanged.
        return if (value in available) value else available.first()
    }

    /**
     * 转换为游戏摇杆数据
     */
    fun convertToJoystickData(): JoystickData = JoystickData(
        rockerDeadZone.first.start.roundToInt(),
        100 - rockerDeadZone.first.endInclusive.roundToInt(),
        rockerCurve.first.points.first.x,
        rockerCurve.first.points.first.y,
        rockerCurve.first.points.second.x,
        rockerCurve.first.points.second.y,
        if (isXAxisChanged.first) 1 else 0,
        if (isYAxisChanged.first) 1 else 0,
        0,
        rockerDeadZone.second.start.roundToInt(),
        100 - rockerDeadZone.second.endInclusive.roundToInt(),
        rockerCurve.second.points.first.x,
        rockerCurve.second.points.first.y,
        rockerCurve.second.points.second.x,
        rockerCurve.second.points.second.y,
        if (isXAxisChanged.second) 1 else 0,
        if (isYAxisChanged.second) 1 else 0
    )
}
