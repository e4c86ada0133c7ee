/*
 * Converts MTD macro actions, each a button bitmask plus an interval, to and from the editor's
 * forms: per-key steps, MacroStep profiles with one column per key, and flat timeline rows. keys()
 * sets which bit each key uses, and profileKeys() sets the profile column order. steps() decodes
 * actions and underlies profileSteps() and records(). mask() and profileActions() encode back,
 * while interval() and delete() edit a copy of the list.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlin.math.roundToInt

import top.cydatec.android.client.data.MTDMacroAction
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroStep

object MTDMacroEditor {
    /**
     * For the first eleven keys, index i is bit 1 shl i in buttons. The twelfth key, the stick, is
     * encoded in the top nibble instead. SL and SR appear on both sides.
     */
    fun keys(right: Boolean) = when (right) {
        true -> listOf(
            GamepadKey.Y, GamepadKey.X, GamepadKey.B, GamepadKey.A, GamepadKey.R3, GamepadKey.Plus,
            GamepadKey.R2, GamepadKey.R1, GamepadKey.SL, GamepadKey.SR, GamepadKey.C, GamepadKey.R3D
        )
        false -> listOf(
            GamepadKey.Right, GamepadKey.Left, GamepadKey.Down, GamepadKey.Up, GamepadKey.L3, GamepadKey.Minus,
            GamepadKey.L2, GamepadKey.L1, GamepadKey.SL, GamepadKey.SR, GamepadKey.CAP, GamepadKey.L3D
        )
    }

    /**
     * These are the same twelve keys, reordered. This order, not the bit order, is the column
     * order of MacroStep.stepStateList.
     */
    fun profileKeys(right: Boolean) = when (right) {
        true -> listOf(
            GamepadKey.Plus, GamepadKey.R1, GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y,
            GamepadKey.R2, GamepadKey.C, GamepadKey.R3, GamepadKey.R3D, GamepadKey.SL, GamepadKey.SR
        )
        false -> listOf(
            GamepadKey.L1, GamepadKey.Minus, GamepadKey.Up, GamepadKey.Down, GamepadKey.Left, GamepadKey.Right,
            GamepadKey.L2, GamepadKey.CAP, GamepadKey.L3, GamepadKey.L3D, GamepadKey.SL, GamepadKey.SR
        )
    }

    fun profileSteps(actions: List<MTDMacroAction>, right: Boolean) = steps(actions, right).map { s ->
        val map = s.keyStateList.toMap()
        // Each column holds the stick's state value, 1 for a pressed key, or 0 for a key the step
        // does not list.
        MacroStep(profileKeys(right).map { key ->
            when (val st = map[key]) {
                is MacroKeyState.Joystick -> st.state.value
                is MacroKeyState.Normal -> if (st.isReleased) 0 else 1
                else -> 0
            }
        }, s.duration)
    }

    fun profileActions(steps: List<MacroStep>, right: Boolean): List<MTDMacroAction> {
        val keys = profileKeys(right)
        require(steps.size <= 30) { "最多支持30步（含释放与间隔）" }
        return steps.map { s ->
            require(s.stepStateList.size == keys.size) { "该配置的按键布局与当前 MTD 手柄不兼容" }
            require(s.stepTime in 0L..655_350L) { "该配置的动作时长超出 MTD 支持范围" }
            val pairs = keys.zip(s.stepStateList).map { (key, value) ->
                val joystick = key == GamepadKey.L3D || key == GamepadKey.R3D
                // Stick columns accept 0 to 8, and every other column only 0 or 1.
                require(value in 0..(if (joystick) 8 else 1)) { "该配置的按键状态与当前 MTD 手柄不兼容" }
                key to when {
                    joystick -> MacroKeyState.Joystick(JoystickState.fromInt(value))
                    else -> MacroKeyState.Normal(if (value == 0) GamepadKeyState.RELEASED else GamepadKeyState.PRESSED)
                }
            }
            // The stored interval is stepTime / 10, rounded and clamped to 1..65535: 1234 gives
            // 123, 0 gives 1, and 655350 gives 65535.
            MTDMacroAction(mask(pairs, right), (s.stepTime / 10.0).roundToInt().coerceIn(1, 65535))
        }
    }

    fun steps(actions: List<MTDMacroAction>, right: Boolean) = actions.map { action ->
        MacroStepInfo(keys(right).take(11).filterIndexed { i, _ -> 1 shl i and action.buttons != 0 }
            .map { it to MacroKeyState.Normal(GamepadKeyState.PRESSED) }
            .toMutableList<Pair<GamepadKey, MacroKeyState>>().apply {
                val axis = action.buttons and 0xF000
                // Bits 12–15 mean right, left, down and up, and diagonals are their unions. Any
                // other nibble, such as 0x3000, adds no stick entry. With right = true, 0x9009
                // gives Y and A pressed plus R3D RIGHT_UP.
                val state = when (axis) { 0x1000 -> JoystickState.RIGHT; 0x2000 -> JoystickState.LEFT; 0x4000 -> JoystickState.DOWN; 0x5000 -> JoystickState.RIGHT_DOWN; 0x6000 -> JoystickState.LEFT_DOWN; 0x8000 -> JoystickState.UP; 0x9000 -> JoystickState.RIGHT_UP; 0xA000 -> JoystickState.LEFT_UP; else -> JoystickState.RELEASED }
                if (state != JoystickState.RELEASED) add((if (right) GamepadKey.R3D else GamepadKey.L3D) to MacroKeyState.Joystick(state))
                // 8方向不在RELEASED状态时，添加摇杆按键状态
        }, 0L, action.intervalMilliseconds.toLong())
    }

    fun mask(states: List<Pair<GamepadKey, MacroKeyState>>, right: Boolean) =
        states.fold(0) { acc, (key, st) ->
            val bit = keys(right).indexOf(key)
            // Released states and keys absent from this side's list add nothing. Sticks write
            // their direction nibble, and other keys write their index bit.
            if (st.isReleased || bit < 0) acc else acc or when (st) {
                is MacroKeyState.Joystick -> when (st.state) {
                    JoystickState.UP -> 0x8000; JoystickState.RIGHT_UP -> 0x9000; JoystickState.RIGHT -> 0x1000; JoystickState.RIGHT_DOWN -> 0x5000
                    JoystickState.DOWN -> 0x4000; JoystickState.LEFT_DOWN -> 0x6000; JoystickState.LEFT -> 0x2000; JoystickState.LEFT_UP -> 0xA000; JoystickState.RELEASED -> 0x0
                }

                else -> 1 shl bit
            }
        }

    /**
     * The fold carries the previous step's keys, so a key held before but missing now gets an
     * explicit RELEASED row, of stick type for sticks. Steps [A] then [B] give rows A pressed (0),
     * B pressed (1) and A released (1), all with timestamp 0.
     */
    fun records(actions: List<MTDMacroAction>, right: Boolean) = steps(actions, right)
        .foldIndexed(listOf<Pair<GamepadKey, MacroKeyState>>() to emptyList<MacroRecordLinearData>()) { index, (states, all), step ->
            val release = states.filter { (key, _) -> step.keyStateList.none { it.first == key } }
                .map { (key, st) -> key to if (st is MacroKeyState.Joystick) MacroKeyState.Joystick(JoystickState.RELEASED) else MacroKeyState.Normal(GamepadKeyState.RELEASED) }
            step.keyStateList to (all + (step.keyStateList + release).map { (key, st) ->
                MacroRecordLinearData(key, st, 0, step.duration, index)
            })
        }.second

    fun interval(actions: List<MTDMacroAction>, milliseconds: Long, after: Int?) =
        actions.toMutableList().apply {
            // The insertion point is just after `after`, or the start when it is null, clamped to
            // the list: after = 2 gives index 3.
            val at = ((after ?: -1) + 1).coerceIn(0, size)
            // Existing zero-button gaps at that point are removed first, so a new interval
            // replaces them rather than stacking. Passing milliseconds <= 0 only deletes the gap.
            while (getOrNull(at)?.buttons == 0) removeAt(at)
            if (milliseconds > 0) add(at, MTDMacroAction(0, (milliseconds / 10.0).roundToInt().coerceIn(1, 65535)))
        }

    fun delete(actions: List<MTDMacroAction>, index: Int) =
        actions.toMutableList().apply {
            // An out-of-range index returns an unchanged copy.
            if (index !in indices) return@apply
            removeAt(index)
            // Gap actions that slide into the removed slot are dropped too, so deleting a step
            // also removes the pause after it.
            while (getOrNull(index)?.buttons == 0) removeAt(index)
        }
}
