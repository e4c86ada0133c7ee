/*
 * Holds the editable settings for a pair of triggers and turns them into a TriggerData. Every
 * paired field keeps the left trigger in first and the right trigger in second, and
 * convertToTriggerData reads them in that order. Dead zones and curves are the only fields that go
 * into the TriggerData; the center points, values, change flag and original data are only stored
 * here. The fields are vars, so they can be changed in place as well as through copy.
 */
package top.cydatec.android.client.ui.viewmodel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.TriggerData
import top.cydatec.android.client.utils.UIText

/**
 * Both custom curves start with the same points as the default preset, (85, 85) and (170, 170), so
 * a new state draws the same curve as that preset. Dead zones start at the full 0..100 range,
 * which converts to 0 for both the min and max dead zone.
 */
data class TriggerSettingState(
    var isTriggerChanged: Boolean = false,
    var originalTriggerData: TriggerData? = null,

    var triggerDeadZone: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>> = Pair(0F..100F, 0F..100F),
    var triggerCurve: Pair<CurveProfile, CurveProfile> = Pair(
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_custom),
            points = Pair(IntOffset(85, 85), IntOffset(170, 170))
        ),
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_custom),
            points = Pair(IntOffset(85, 85), IntOffset(170, 170))
        )
    ),
    var defaultCurveProfiles: List<CurveProfile> = listOf(
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_default),
            points = Pair(IntOffset(85, 85), IntOffset(170, 170))
        ),
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_fast),
            points = Pair(IntOffset(36, 36), IntOffset(144, 216))
        ),
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_slow),
            points = Pair(IntOffset(36, 36), IntOffset(220, 144))
        ),
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_smooth),
            points = Pair(IntOffset(160, 160), IntOffset(220, 165))
        ),
        CurveProfile(
            name = UIText.StringResource(R.string.text_profile_precise),
            points = Pair(IntOffset(65, 65), IntOffset(72, 108))
        )
    ),
    var triggerCenterPoint: Pair<Offset, Offset> = Pair(Offset.Zero, Offset.Zero),
    var triggerValue: Pair<Int, Int> = Pair(0, 0),
) {
    // Dead zones are kept as 0..100 and sent as 0..200, with the max dead zone counted down from
    // the top. For example, 10.7..90 gives min 22 (11 as the slider shows it, times 2) and max
    // (100 - 90) * 2 = 20. Curve points are passed through unscaled.
    fun convertToTriggerData(): TriggerData {
        // The bare 0 is passed by position, so it fills the seventh parameter of TriggerData, the
        // one between the left and right groups. If that constructor's parameter order changes,
        // this call must change with it.
        return TriggerData(
            leftTriggerMinDeadZone = triggerDeadZone.first.start.roundToInt() * 2,
            leftTriggerMaxDeadZone = (100 - triggerDeadZone.first.endInclusive.roundToInt()) * 2,
            leftTriggerX1 = triggerCurve.first.points.first.x,
            leftTriggerY1 = triggerCurve.first.points.first.y,
            leftTriggerX2 = triggerCurve.first.points.second.x,
            leftTriggerY2 = triggerCurve.first.points.second.y,
            0,
            rightTriggerMinDeadZone = triggerDeadZone.second.start.roundToInt() * 2,
            rightTriggerMaxDeadZone = (100 - triggerDeadZone.second.endInclusive.roundToInt()) * 2,
            rightTriggerX1 = triggerCurve.second.points.first.x,
            rightTriggerY1 = triggerCurve.second.points.first.y,
            rightTriggerX2 = triggerCurve.second.points.second.x,
            rightTriggerY2 = triggerCurve.second.points.second.y
        )
    }

}
