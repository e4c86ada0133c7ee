/*
 * Converts between JoystickData and the pair of per-side lists (stick settings and response
 * curves) that JoyMiV2Adapter works with, where side 0 is the left stick and side 1 the right.
 * toJoystickData takes the first entry found for each side and fills any gap with defaults.
 * fromJoystickData writes exactly two entries per list, left then right. A round trip through both
 * keeps dead zones, reverse flags and curve points, but circleLimit is always written as 100 and
 * rockerExchange always comes back as 0.
 */
package top.cydatec.android.client.data

import top.cydatec.android.client.data.model.JoystickData

// The JoystickData conversions of JoyMiV2Adapter, kept apart while data.model.JoystickData is out
// of the build; called as JoyMiV2Adapter.toJoystickData / fromJoystickData all the same.

fun JoyMiV2Adapter.toJoystickData(joystickConfigs: List<JoyMiV2JoystickConfig>, curveConfigs: List<JoyMiV2JoystickCurveConfig>): JoystickData {
    // A missing side gets zero dead zones, sensitivity 100 and no reverse. A missing curve
    // point gets the defaults 85, 85, 170, 170.
    val leftJoystick = joystickConfigs.firstOrNull { it.side == 0 } ?: JoyMiV2JoystickConfig(
        side = 0,
        midDeadZone = 0,
        edgeDeadZone = 0,
        circleLimit = 100,
        xReverse = 0,
        yReverse = 0
    )
    // Same defaults as the left stick, with side 1; a second entry for the same side is ignored.
    val rightJoystick = joystickConfigs.firstOrNull { it.side == 1 } ?: JoyMiV2JoystickConfig(
        side = 1,
        midDeadZone = 0,
        edgeDeadZone = 0,
        circleLimit = 100,
        xReverse = 0,
        yReverse = 0
    )
    // orEmpty turns a missing curve into an empty list, so each getOrElse below falls back on its
    // own; for example points [10, 20] give X1 10, Y1 20, X2 170, Y2 170, and points past the
    // fourth are not read.
    val leftPoints = curveConfigs.firstOrNull { it.side == 0 }?.points.orEmpty()
    val rightPoints = curveConfigs.firstOrNull { it.side == 1 }?.points.orEmpty()
    // circleLimit has no field here, so it is dropped.
    return JoystickData(
        leftRockerMidpointDeadZone = leftJoystick.midDeadZone,
        leftRockerEdgeDeadZone = leftJoystick.edgeDeadZone,
        leftRockerX1 = leftPoints.getOrElse(0) { 85 },
        leftRockerY1 = leftPoints.getOrElse(1) { 85 },
        leftRockerX2 = leftPoints.getOrElse(2) { 170 },
        leftRockerY2 = leftPoints.getOrElse(3) { 170 },
        leftRockerXReverse = leftJoystick.xReverse,
        leftRockerYReverse = leftJoystick.yReverse,
        rockerExchange = 0,
        rightRockerMidpointDeadZone = rightJoystick.midDeadZone,
        rightRockerEdgeDeadZone = rightJoystick.edgeDeadZone,
        rightRockerX1 = rightPoints.getOrElse(0) { 85 },
        rightRockerY1 = rightPoints.getOrElse(1) { 85 },
        rightRockerX2 = rightPoints.getOrElse(2) { 170 },
        rightRockerY2 = rightPoints.getOrElse(3) { 170 },
        rightRockerXReverse = rightJoystick.xReverse,
        rightRockerYReverse = rightJoystick.yReverse
    )
}

/**
 * Builds the adapter's lists from one JoystickData; the result's first list holds the stick
 * settings, the second the curves.
 */
fun JoyMiV2Adapter.fromJoystickData(data: JoystickData): Pair<List<JoyMiV2JoystickConfig>, List<JoyMiV2JoystickCurveConfig>> {
    val joystickConfigs = listOf(
        JoyMiV2JoystickConfig(
            side = 0,
            midDeadZone = data.leftRockerMidpointDeadZone,
            edgeDeadZone = data.leftRockerEdgeDeadZone,
            circleLimit = 100,
            xReverse = data.leftRockerXReverse,
            yReverse = data.leftRockerYReverse
        ),
        JoyMiV2JoystickConfig(
            side = 1,
            midDeadZone = data.rightRockerMidpointDeadZone,
            edgeDeadZone = data.rightRockerEdgeDeadZone,
            circleLimit = 100,
            xReverse = data.rightRockerXReverse,
            yReverse = data.rightRockerYReverse
        )
    )
    // Points are stored in the order x1, y1, x2, y2, the same indices 0 to 3 that toJoystickData
    // reads back.
    val curveConfigs = listOf(
        JoyMiV2JoystickCurveConfig(
            side = 0,
            points = listOf(data.leftRockerX1, data.leftRockerY1, data.leftRockerX2, data.leftRockerY2)
        ),
        JoyMiV2JoystickCurveConfig(
            side = 1,
            points = listOf(data.rightRockerX1, data.rightRockerY1, data.rightRockerX2, data.rightRockerY2)
        )
    )
    return joystickConfigs to curveConfigs
}
