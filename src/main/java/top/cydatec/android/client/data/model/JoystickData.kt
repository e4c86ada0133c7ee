/*
 * Holds one device's stick settings as flat serializable integers and converts them into the UI's
 * settings state. Every value in that state is a Pair ordered left stick first, right stick
 * second.
 */
package top.cydatec.android.client.data.model

import androidx.compose.ui.unit.IntOffset
import kotlinx.serialization.Serializable
import top.cydatec.android.client.ui.viewmodel.JoystickSettingState
import top.cydatec.android.client.ui.viewmodel.toBoolean

/**
 * Each stick has its own dead zones, two curve points, and X and Y reverse flags; rockerExchange
 * applies to both sticks.
 */
@Serializable
data class JoystickData(
        val leftRockerMidpointDeadZone: Int,
        val leftRockerEdgeDeadZone: Int,
        val leftRockerX1: Int,
        val leftRockerY1: Int,
        val leftRockerX2: Int,
        val leftRockerY2: Int,
        val leftRockerXReverse: Int,
        val leftRockerYReverse: Int,
        val rockerExchange: Int,
        val rightRockerMidpointDeadZone: Int,
        val rightRockerEdgeDeadZone: Int,
        val rightRockerX1: Int,
        val rightRockerY1: Int,
        val rightRockerX2: Int,
        val rightRockerY2: Int,
        val rightRockerXReverse: Int,
        val rightRockerYReverse: Int
) {
      /**
       * rockerExchange gets no field of its own here; it stays reachable only through
       * originalJoystickData, which keeps this whole record.
       */
      fun convertToJoystickSettingState(): JoystickSettingState {
            // For example, a midpoint dead zone of 10 and an edge dead zone of 5 give the range
            // 10f..95f. If the midpoint is greater than 100 minus the edge, the range is empty.
            // Each curve's two control points come from X1/Y1 and X2/Y2 as IntOffset.
            return JoystickSettingState(
                    originalJoystickData = this,
                    isXAxisChanged = Pair(
                            leftRockerXReverse.toBoolean(),
                            rightRockerXReverse.toBoolean()
                    ),
                    isYAxisChanged = Pair(
                            leftRockerYReverse.toBoolean(),
                            rightRockerYReverse.toBoolean()
                    ),
                    // Slider range spans from the midpoint dead zone up to 100 minus the edge dead zone
                    rockerDeadZone = Pair(
                            leftRockerMidpointDeadZone.toFloat()..(100f - leftRockerEdgeDeadZone),
                            rightRockerMidpointDeadZone.toFloat()..(100f - rightRockerEdgeDeadZone)
                    ),
                    rockerCurve = Pair(
                            CurveProfile(
                                    points = Pair(
                                            IntOffset(leftRockerX1, leftRockerY1),
                                            IntOffset(leftRockerX2, leftRockerY2)
                                    ),
                            ),
                            CurveProfile(
                                    points = Pair(
                                            IntOffset(rightRockerX1, rightRockerY1),
                                            IntOffset(rightRockerX2, rightRockerY2)
                                    )
                            )
                    )
            )
      }
}
