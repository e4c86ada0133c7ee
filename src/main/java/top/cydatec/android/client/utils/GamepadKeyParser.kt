/*
 * Turns a flat int stream into typed gamepad key records, then into one key/state pair per record
 * in the same order. parseGamepadKeyList reads a state int and a key int for each record, plus two
 * more ints for L2/R2 or four for L3D/R3D. parseMacroKeyState maps each joystick record to one of
 * eight directions or RELEASED via convertJoystickPointToState.
 */
package top.cydatec.android.client.utils

import android.graphics.Point
import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroKeyState
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * 解析手柄按键数据 ->
 * 1 [parseGamepadKeyList] 将收到的List<Int>转化为[GamepadKeyInfo]列表
 * 2 [parseMacroKeyState] 将通过1获得的[GamepadKeyInfo]列表转化为另一个只保留了按键信息的列表
 */
class GamepadKeyParser {
  companion object {
    /**
     * A stream that ends partway through a record returns only the records completed before it. A
     * key int that GamepadKey.fromInt does not recognise drops just its two ints, so any payload
     * after it is read as the next record's state.
     */
    fun parseGamepadKeyList(list: List<Int>): List<GamepadKeyInfo> {
      val result = mutableListOf<GamepadKeyInfo>()
      val iterator = list.iterator()
      
      while (iterator.hasNext()) {
        val keyState = GamepadKeyState.fromInt(iterator.next())
        if (!iterator.hasNext()) break
        
        val key = GamepadKey.fromInt(iterator.next()) ?: continue
        when (key) {
          GamepadKey.L2, GamepadKey.R2 -> {
            if (iterator.hasNext()) {
              val value = iterator.next()
              if (!iterator.hasNext()) return result
              val movementState = iterator.next()
              result.add(GamepadKeyInfo.Trigger(keyState, key, value, movementState))
            }
          }
          
          GamepadKey.L3D, GamepadKey.R3D -> {
            if (iterator.hasNext()) {
              // List is inline, so this return exits parseGamepadKeyList itself when fewer than
              // four coordinates remain.
              val coordinates = List(4) { if (iterator.hasNext()) iterator.next() else return result }
              val p1: IntOffset = IntOffset(coordinates[0], coordinates[1])
              val p2: IntOffset = IntOffset(coordinates[2], coordinates[3])
              result.add(GamepadKeyInfo.Joystick(keyState, key, p1, p2))
            }
          }
          
          else -> {
            result.add(GamepadKeyInfo.Normal(keyState, key))
          }
        }
      }
      return result
    }
    
    fun parseMacroKeyState(keyList: List<GamepadKeyInfo>): List<Pair<GamepadKey, MacroKeyState>> {
      return keyList.map {
        // Trigger values are dropped; only the pressed state carries over.
        when (it) {
          is GamepadKeyInfo.Normal  -> it.key to MacroKeyState.Normal(it.state)
          is GamepadKeyInfo.Trigger -> it.key to MacroKeyState.Normal(it.state)
          is GamepadKeyInfo.Joystick -> it.key to MacroKeyState.Joystick(
            if (it.state == GamepadKeyState.RELEASED) JoystickState.RELEASED
            else convertJoystickPointToState(it.correctPointValue)
          )
        }
      }
    }
    
    /**
     * 转换点为 [JoystickState]
     * @param point 输入点IntOffset
     */
    private fun convertJoystickPointToState(point: IntOffset): JoystickState {
      val middlePoint = Point(128, 128)
      val deltaX = point.x - middlePoint.x
      val deltaY = point.y - middlePoint.y
      // Dead zone around the centre: (170,100) gives deltas 42 and -28, both under 50, so the
      // result is RELEASED.
      if (abs(deltaX) < 50 && abs(deltaY) < 50)
        return JoystickState.RELEASED
      
      // Scales the angle into eighths of a turn, from 0 to 8. For example, (228,128) gives
      // atan2(0,100)=0, plus PI, divided by PI/4 = 4, which is RIGHT; (128,228) gives 6, which is
      // DOWN.
      val angle = (atan2(
        deltaY.toDouble(),
        deltaX.toDouble()
      ) + PI /* 加PI，整体范围从 -PI到PI 变为 0到2PI */) / (Math.PI / 4)
      
      // 0 and 8 are the two ends of the same wrapped direction; (28,128) gives atan2(0,-100)=PI,
      // so 8.
      return when (angle.roundToInt()) {
        0, 8 -> JoystickState.LEFT
        1    -> JoystickState.LEFT_UP
        2    -> JoystickState.UP
        3    -> JoystickState.RIGHT_UP
        4    -> JoystickState.RIGHT
        5    -> JoystickState.RIGHT_DOWN
        6    -> JoystickState.DOWN
        7    -> JoystickState.LEFT_DOWN
        else -> JoystickState.RELEASED
      }
    }
  }
}
