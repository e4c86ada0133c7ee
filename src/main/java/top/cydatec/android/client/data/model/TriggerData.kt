/*
 * Holds a serializable snapshot of both triggers' dead zones, exchange value and two-point curve
 * coordinates, and turns it into a TriggerSettingState for the UI. The conversion keeps the
 * original object and builds a pair of float dead-zone ranges and a pair of CurveProfile values,
 * left first, then right.
 */
package top.cydatec.android.client.data.model

import androidx.compose.ui.unit.IntOffset
import kotlinx.serialization.Serializable
import top.cydatec.android.client.ui.viewmodel.TriggerSettingState

/**
 * With a left min dead zone of 20 and a max of 40, the converted left range is 10f..80f, because
 * (200 - 40) / 2 = 80.
 */
@Serializable
data class TriggerData(
    val leftTriggerMinDeadZone: Int,
    val leftTriggerMaxDeadZone: Int,
    val leftTriggerX1: Int,
    val leftTriggerY1: Int,
    val leftTriggerX2: Int,
    val leftTriggerY2: Int,
    val triggerExchange: Int,
    val rightTriggerMinDeadZone: Int,
    val rightTriggerMaxDeadZone: Int,
    val rightTriggerX1: Int,
    val rightTriggerY1: Int,
    val rightTriggerX2: Int,
    val rightTriggerY2: Int,
) {
    // Dead zones are halved; the max dead zone is measured down from 200
    fun convertToTriggerSettingState() = TriggerSettingState(
        originalTriggerData = this,
        triggerDeadZone = Pair(
            leftTriggerMinDeadZone / 2f..(200f - leftTriggerMaxDeadZone) / 2f,
            rightTriggerMinDeadZone / 2f..(200f - rightTriggerMaxDeadZone) / 2f
        ),
        triggerCurve =  Pair(
            CurveProfile(points = Pair(
                IntOffset(leftTriggerX1, leftTriggerY1),
                IntOffset(leftTriggerX2, leftTriggerY2)
            )),
            CurveProfile(points = Pair(
                IntOffset(rightTriggerX1, rightTriggerY1),
                IntOffset(rightTriggerX2, rightTriggerY2)
            ))
        ),
    )
}
