/*
 * Translates between the raw integer codes used by the GMacroSDK response and model objects and
 * the app's GamepadKey-based models. convertToGamepadKey is the shared lookup: every extract and
 * convert method runs SDK codes through it and quietly drops any code it cannot map. Key lists,
 * key remappings, turbo settings, stick and trigger curves, and macro sequences are each built
 * from one SDK object in a single call, with no state held between calls. The methods are
 * independent except createKeyChangeList, which expects the outputs of extractSupportedKeys and
 * extractKeyMappings. The two string helpers give display labels for SDK codes and for single-bit
 * touch key values.
 */
package top.cydatec.android.client.data.adapters

import com.quavetro.platform.kr.model.BurstSupportEvent
import com.quavetro.platform.kr.model.MacroRocker2
import com.quavetro.platform.kr.model.MacroTouchEvent
import com.quavetro.platform.kr.model.MacroTrigger2
import com.quavetro.platform.kr.model.TorrentHair
import com.quavetro.platform.kr.response.MacroMappingKeyRsp
import com.quavetro.platform.kr.response.MapperSettingRsp
import top.cydatec.android.client.data.model.GMMacroConvertedData
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.data.model.TriggerData

/**
 * GMacroSDK 适配器
 * 将 GMacroSDK 的技术类型转换为应用内部的业务类型
 *
 * 职责：
 * 1. 从 SDK 设备描述中提取支持的按键列表
 * 2. 从 SDK 宏映射配置中提取按键修改列表
 * 3. 创建最终的按键修改列表（包含所有支持的按键）
 * 4. 将宏触控事件转换为 MacroData 对象
 * 5. 按键值映射和转换
 */
object GMacroSDKAdapter {

    /**
     * 将 SDK 按键值转换为应用的 GamepadKey 枚举
     * 注意：只返回 GamepadKey 枚举中定义的按键，其他 SDK 按键返回 null
     */
    fun convertToGamepadKey(sdkKeyValue: Int): GamepadKey? {
        // A flat lookup table with no ranges. Any value not listed returns null, and callers use
        // that null as the signal to skip the code.
        return when (sdkKeyValue) {

            0xA0 -> GamepadKey.A
            0xA1 -> GamepadKey.B
            0xA2 -> GamepadKey.X
            0xA3 -> GamepadKey.Y
            0xA4 -> GamepadKey.L1
            0xA5 -> GamepadKey.L2
            0xA6 -> GamepadKey.L3
            0xA7 -> GamepadKey.R1
            0xA8 -> GamepadKey.R2
            0xA9 -> GamepadKey.R3
            0xAA -> GamepadKey.Minus
            0xAB -> GamepadKey.Plus

            // 0xE0 and 0xF0 also appear in mapJoystickKeyValue, where they mean the released stick
            // state. In macro parsing that joystick table is checked first, so these two codes
            // become stick states rather than plain button presses.
            0xE0 -> GamepadKey.L3D
            0xF0 -> GamepadKey.R3D

            0xD1 -> GamepadKey.Left
            0xD2 -> GamepadKey.Right
            0xD3 -> GamepadKey.Up
            0xD4 -> GamepadKey.Down

            // The macro keys use small codes 0x01 to 0x06, well below the 0xA0 to 0xF0 range of
            // the physical buttons.
            0x01 -> GamepadKey.M1
            0x02 -> GamepadKey.M2
            0x03 -> GamepadKey.M3
            0x04 -> GamepadKey.M4
            0x05 -> GamepadKey.M5
            0x06 -> GamepadKey.M6

            else -> null
        }
    }

    /**
     * This reverses convertToGamepadKey and adds Home. Any other GamepadKey gives 0, which no
     * branch of convertToGamepadKey maps back.
     */
    fun convertToSDKKey(gamepadKey: GamepadKey): Int {
        return when (gamepadKey) {
            GamepadKey.A -> 0xA0
            GamepadKey.B -> 0xA1
            GamepadKey.X -> 0xA2
            GamepadKey.Y -> 0xA3
            GamepadKey.L1 -> 0xA4
            GamepadKey.R1 -> 0xA7
            GamepadKey.L2 -> 0xA5
            GamepadKey.R2 -> 0xA8
            GamepadKey.Minus -> 0xAA
            GamepadKey.Plus -> 0xAB
            GamepadKey.L3 -> 0xA6
            GamepadKey.R3 -> 0xA9
            GamepadKey.Down -> 0xD4
            GamepadKey.Up -> 0xD3
            GamepadKey.Right -> 0xD2
            GamepadKey.Left -> 0xD1
            // convertToGamepadKey has no branch for 0xAD, so a Home key sent to the SDK as 0xAD
            // comes back as null when it is read again.
            GamepadKey.Home -> 0xAD
            GamepadKey.L3D -> 0xE0
            GamepadKey.R3D -> 0xF0
            GamepadKey.M1 -> 0x01
            GamepadKey.M2 -> 0x02
            GamepadKey.M3 -> 0x03
            GamepadKey.M4 -> 0x04
            GamepadKey.M5 -> 0x05
            GamepadKey.M6 -> 0x06
            else -> 0
        }
    }

    /**
     * 从 SDK 设备描述中提取支持的按键列表
     * @param mapperSettingRsp SDK 返回的按键配置信息（MapperSettingRsp）
     * @return 设备支持的按键列表
     */
    fun extractSupportedKeys(mapperSettingRsp: MapperSettingRsp): List<GamepadKey> {
        // A null values array gives an empty list. Unknown codes are dropped, while the SDK's
        // order and any duplicates are kept.
        return (mapperSettingRsp.values ?: intArrayOf()).toList()
            .mapNotNull { convertToGamepadKey(it) }
    }

    /**
     * 从 SDK 宏映射配置中提取按键修改列表
     * @param mappingInfo SDK 返回的宏映射配置信息（MacroMappingKeyRsp）
     * @return 按键映射列表（原始按键 -> 映射按键）
     */
    fun extractKeyMappings(mappingInfo: MacroMappingKeyRsp): List<Pair<GamepadKey, GamepadKey>> {
        // A null mapping list gives an empty result. A pair is kept only when both the original
        // code and the mapped code resolve to a GamepadKey.
        return (mappingInfo.macroMappings ?: emptyList())
            .mapNotNull { mapping ->
                val original = convertToGamepadKey(mapping.original)
                val mapped = convertToGamepadKey(mapping.mapping)
                if (original != null && mapped != null) {
                    original to mapped
                } else {
                    null
                }
            }
    }

    /**
     * 创建最终的按键修改列表：包含设备支持的所有按键
     * 如果某个按键没有在 SDK 映射中配置，则创建一个自映射（原始键 -> 原始键）
     *
     * @param supportedKeys 设备支持的按键列表
     * @param mappedKeys SDK 中配置的按键修改列表
     * @return 完整的按键修改列表（包含所有支持的按键）
     */
    fun createKeyChangeList(
        supportedKeys: List<GamepadKey>,
        mappedKeys: List<Pair<GamepadKey, GamepadKey>>
    ): List<Pair<GamepadKey, GamepadKey>> {
        // The output follows supportedKeys in order and length. For example, supported [A, B] with
        // mappings [(A, X), (Y, B)] gives [(A, X), (B, B)]. Mappings for unsupported keys are
        // dropped, and when one key appears in several mappings, find keeps the first.
        return supportedKeys.map { key ->
            mappedKeys.find { it.first == key } ?: (key to key)
        }
    }

    /**
     * 从 SDK 连射配置中提取按键连射列表
     * 只返回支持的按键，在 torrents 中查找其状态，默认关闭
     *
     * @param torrents SDK 返回的已配置连射按键列表（TorrentHair 类型）
     * @param supportedConfig SDK 返回的连射支持配置
     * @return 按键连射列表（GamepadTurboKey 类型）与连射速度
     */
    fun extractKeyTurboList(
        torrents: List<TorrentHair>?,
        supportedConfig: BurstSupportEvent
    ): Pair<List<top.cydatec.android.client.data.model.GamepadTurboKey>, Int> {
        val supportedKeys = supportedConfig.values
        // With no supported turbo keys, the method returns an empty list with speed 0 and does not
        // read torrents at all.
        if (supportedKeys.isEmpty()) {
            return Pair(emptyList(), 0)
        }
        
        // 创建已配置连射的按键获取速度
        var speed =  supportedConfig.minRate

        // Holds the configured state per GamepadKey. Keys missing from this map default to OFF
        // further down.
        val supportedKeyStateMap = mutableMapOf<GamepadKey, Pair<top.cydatec.android.client.data.model.GamepadTurboKeyState, Boolean>>()

        if (!torrents.isNullOrEmpty()) {

            // 将 torrents 中的按键映射到 SDK 按键，并记录配置状态
            torrents.forEach { turboHair ->
                val gamepadKey = convertToGamepadKey(turboHair.code)
                if (gamepadKey != null) {
                    // Speed starts at minRate, and each recognised torrent entry overwrites it.
                    // The returned speed is therefore the speed of the last recognised entry, or
                    // minRate if none was recognised.
                    speed = turboHair.speed
                    // 使用枚举类型判断状态
                    val state = when (turboHair.mode) {
                        // SDK mode 0 maps to ON, 1 to AUTO and 2 to OFF. Any other mode also
                        // becomes OFF.
                        0 -> top.cydatec.android.client.data.model.GamepadTurboKeyState.ON    // 手动
                        1 -> top.cydatec.android.client.data.model.GamepadTurboKeyState.AUTO  // 自动
                        2 -> top.cydatec.android.client.data.model.GamepadTurboKeyState.OFF   // 关闭
                        else -> top.cydatec.android.client.data.model.GamepadTurboKeyState.OFF
                    }
                    // If torrents list the same key more than once, the later entry's state
                    // replaces the earlier one.
                    supportedKeyStateMap[gamepadKey] = state to true
                }
            }
        }
        
        // 获取全自动模式标志
        val isFullAutomatic = supportedConfig.isFull_automatic
        
        // 只返回支持的按键，默认状态为关闭
        val allKeys = supportedKeys.mapNotNull { sdkKey ->
            convertToGamepadKey(sdkKey)?.let { gamepadKey ->
                val (state, _) = supportedKeyStateMap[gamepadKey] 
                    ?: (top.cydatec.android.client.data.model.GamepadTurboKeyState.OFF to false)
                // One turbo key is built per supported SDK code that maps to a GamepadKey. Every
                // key gets the same isFullAutomatic flag from the support config.
                top.cydatec.android.client.data.model.GamepadTurboKey(
                    gamepadKey, 
                    state, 
                    isFullAutomatic
                )
            }
        }

        // The speed is returned as-is. It is not clamped to any rate range from supportedConfig.
        return Pair(allKeys, speed)
    }


    /**
     * 从 MacroRocker2 中提取摇杆数据
     * 用于从 SDK 数据中提取摇杆配置信息
     * @param macroRocker SDK 返回的摇杆配置信息
     * @return 摇杆数据对象
     */
    fun extractJoystickData(macroRocker: MacroRocker2): JoystickData {
        // 提取左摇杆坐标点
        val leftCoordinates = macroRocker.leftPointList ?: emptyList()
        // Converts SDK percentages to a 0 to 255 scale using integer division. For example, x_axis
        // 50 gives 12750 / 100 = 127, and 100 gives 255. Only the first two points are read, and
        // both the declared count and the real list size must be at least 2.
        val coord1Left = if (macroRocker.pointCountLeft >= 2 && leftCoordinates.size >= 2) {
            val p1x = (leftCoordinates[0].x_axis * 255) / 100
            val p1y = (leftCoordinates[0].y_axis * 255) / 100
            val p2x = (leftCoordinates[1].x_axis * 255) / 100
            val p2y = (leftCoordinates[1].y_axis * 255) / 100
            Pair(p1x, p1y) to Pair(p2x, p2y)
        } else {
            // The fallback curve is the two points (85, 85) and (170, 170). The right stick uses
            // the same fallback below.
            Pair(85, 85) to Pair(170, 170)
        }

        // 提取右摇杆坐标点
        val rightCoordinates = macroRocker.rightPointList ?: emptyList()
        val coord1Right = if (macroRocker.pointCountRight >= 2 && rightCoordinates.size >= 2) {
            val p1x = (rightCoordinates[0].x_axis * 255) / 100
            val p1y = (rightCoordinates[0].y_axis * 255) / 100
            val p2x = (rightCoordinates[1].x_axis * 255) / 100
            val p2y = (rightCoordinates[1].y_axis * 255) / 100
            Pair(p1x, p1y) to Pair(p2x, p2y)
        } else {
            Pair(85, 85) to Pair(170, 170)
        }
        
        // Mid-point dead zones are copied from the start values. Edge dead zones are measured from
        // the top, so a termination of 90 gives an edge dead zone of 10. The boolean reverse and
        // exchange flags become 1 or 0, and a null exchangeRocker counts as 0.
        return JoystickData(
            // 左摇杆
            leftRockerMidpointDeadZone = macroRocker.x_startLeft,
            leftRockerEdgeDeadZone = 100 - macroRocker.x_terminationLeft,
            leftRockerX1 = coord1Left.first.first,
            leftRockerY1 = coord1Left.first.second,
            leftRockerX2 = coord1Left.second.first,
            leftRockerY2 = coord1Left.second.second,
            leftRockerXReverse = if (macroRocker.isX_isExchangeLeft) 1 else 0,
            leftRockerYReverse = if (macroRocker.isY_isExchangeLeft) 1 else 0,
            rockerExchange = if (macroRocker.exchangeRocker?.isRocker == true) 1 else 0,

            // 右摇杆
            rightRockerMidpointDeadZone = macroRocker.x_startRight,
            rightRockerEdgeDeadZone = 100 - macroRocker.x_terminationRight,
            rightRockerX1 = coord1Right.first.first,
            rightRockerY1 = coord1Right.first.second,
            rightRockerX2 = coord1Right.second.first,
            rightRockerY2 = coord1Right.second.second,
            rightRockerXReverse = if (macroRocker.isX_isExchangeRight) 1 else 0,
            rightRockerYReverse = if (macroRocker.isY_isExchangeRight) 1 else 0
        )
    }

    /**
     * 从 MacroTrigger2 中提取扳机数据
     * 用于从 SDK 数据中提取扳机配置信息
     * @param macroTrigger SDK 返回的扳机配置信息
     * @return 扳机数据对象
     */
    fun extractTriggerData(macroTrigger: MacroTrigger2): TriggerData {
        // 提取左扳机坐标点
        val leftCoordinates = macroTrigger.leftPointList ?: emptyList()
        val rightCoordinates = macroTrigger.rightPointList ?: emptyList()
        // This uses the same 0 to 255 point scaling and the same (85, 85) / (170, 170) fallback as
        // extractJoystickData, applied to trigger point lists.
        val coord1Left = if (macroTrigger.pointCountLeft >= 2 && leftCoordinates.size >= 2) {
            val p1x = (leftCoordinates[0].x_axis * 255) / 100
            val p1y = (leftCoordinates[0].y_axis * 255) / 100
            val p2x = (leftCoordinates[1].x_axis * 255) / 100
            val p2y = (leftCoordinates[1].y_axis * 255) / 100
            Pair(p1x, p1y) to Pair(p2x, p2y)
        } else {
            Pair(85, 85) to Pair(170, 170)
        }

        // 提取右扳机坐标点
        val coord1Right = if (macroTrigger.pointCountRight >= 2 && rightCoordinates.size >= 2) {
            val p1x = (rightCoordinates[0].x_axis * 255) / 100
            val p1y = (rightCoordinates[0].y_axis * 255) / 100
            val p2x = (rightCoordinates[1].x_axis * 255) / 100
            val p2y = (rightCoordinates[1].y_axis * 255) / 100
            Pair(p1x, p1y) to Pair(p2x, p2y)
        } else {
            Pair(85, 85) to Pair(170, 170)
        }

        // Trigger dead zones are doubled. For example, startLeft 10 gives a minimum of 20, and
        // terminationLeft 95 gives a maximum of (100 - 95) * 2 = 10. triggerExchange is always 0,
        // whatever the SDK sent.
        return TriggerData(
            // 左扳机
            leftTriggerMinDeadZone = macroTrigger.startLeft * 2,  // SDK 值乘以 2 转换为 UI 值
            leftTriggerMaxDeadZone = (100 - macroTrigger.terminationLeft) * 2,
            leftTriggerX1 = coord1Left.first.first,
            leftTriggerY1 = coord1Left.first.second,
            leftTriggerX2 = coord1Left.second.first,
            leftTriggerY2 = coord1Left.second.second,
            triggerExchange = 0,  // 默认值

            // 右扳机
            rightTriggerMinDeadZone = macroTrigger.startRight * 2,
            rightTriggerMaxDeadZone = (100 - macroTrigger.terminationRight) * 2,
            rightTriggerX1 = coord1Right.first.first,
            rightTriggerY1 = coord1Right.first.second,
            rightTriggerX2 = coord1Right.second.first,
            rightTriggerY2 = coord1Right.second.second
        )
    }

    /**
     * 将所有宏触控事件转换为 MacroData 列表
     * 每个支持的按键对应一个独立的 MacroData，不支持的事件跳过
     * 转换逻辑：
     * - 按 index 排序子事件
     * - 解析 childKeys 数组中的 SDK 按键值：摇杆值记录方向状态，普通按键记为按下（1），其余为 0
     * - keepTime 大于 0 且有按键时生成按键步骤，intervalTime 大于 0 时生成全 0 的等待步骤
     * - 将 keepTime 和 intervalTime 都转换为 MacroStep，统一加入 steps 数组
     *
     * @param macroTouchEvents SDK 返回的宏触控事件列表（MacroTouchEvent 类型）
     * @param defaultSupportKeys 默认的支持按键列表，如果不为空则优先使用此列表
     * @return 每个支持的按键对应的 MacroData 转换结果列表，每个结果包含 MacroData 和对应的 key
     */
    fun convertMacroTouchEventsToMacroData(
        macroTouchEvents: List<MacroTouchEvent>?,
        defaultSupportKeys: List<GamepadKey> = emptyList()
    ): List<GMMacroConvertedData> {
        // Produces one entry per touch event whose value maps to a GamepadKey, in input order. A
        // null event list gives an empty result.
        val resultList = mutableListOf<GMMacroConvertedData>()
        
        macroTouchEvents?.forEach { macroTouchEvent ->
            val gamepadKey = convertToGamepadKey(macroTouchEvent.value)
            
            if (gamepadKey == null) {
                // This only continues the forEach, so one event with an unmapped value is skipped
                // without stopping the rest.
                return@forEach
            }

            // Sub-events are played in index order, whatever order the SDK delivered them in. A
            // null sub-event list gives no steps.
            val sortedSubEvents = (macroTouchEvent.macroSubEvents?: emptyList()).sortedBy { it.index }

            // An insertion-ordered set, so inferred keys keep their first-seen order with no
            // duplicates. Stick codes collapse to L3D or R3D here.
            val inferredSupportKeys = linkedSetOf<GamepadKey>()
            sortedSubEvents.forEach { subEvent ->
                subEvent.childKeys?.forEach childKeyLoop@{ sdkKey ->
                    val mappedKey = mapSdkKeyToSupportKey(sdkKey) ?: return@childKeyLoop
                    inferredSupportKeys += mappedKey
                }
            }

            // A non-empty defaultSupportKeys replaces the inferred set entirely. This fixes both
            // which keys appear in each step and their column order.
            val supportKeys = if (defaultSupportKeys.isNotEmpty()) {
                defaultSupportKeys
            } else {
                inferredSupportKeys.toList()
            }

            val allMacroSteps = mutableListOf<MacroStep>()
            
            // With no support keys, no steps are built, but a MacroData with zero steps is still
            // emitted for the event.
            if (supportKeys.isNotEmpty()) {
                sortedSubEvents.forEach { macroSubEvent ->
                    val buttonKeys = mutableSetOf<GamepadKey>()
                    val joystickKeys = mutableMapOf<GamepadKey, Int>()
                    macroSubEvent.childKeys?.forEach childKeyLoop@{ sdkKeyValue ->
                        val joystickMapping = mapJoystickKeyValue(sdkKeyValue)
                        if (joystickMapping != null) {
                            val (joystickKey, stateValue) = joystickMapping
                            joystickKeys[joystickKey] = stateValue
                        } else {
                            val mappedKey = convertToGamepadKey(sdkKeyValue) ?: return@childKeyLoop
                            buttonKeys += mappedKey
                        }
                    }

                    val hasKeyEvent = buttonKeys.isNotEmpty() || joystickKeys.isNotEmpty()

                    // A hold step is added only when at least one code was recognised and keepTime
                    // is positive. Otherwise just the interval step, if any, is produced.
                    if (hasKeyEvent && macroSubEvent.keepTime > 0) {
                        // There is one state per support key, in supportKeys order. For example,
                        // supportKeys [A, L3D] with childKeys [0xA0, 0xE3] gives [1, UP.value].
                        // Recognised keys not in supportKeys are dropped from the step.
                        val steps = supportKeys.map { key ->
                            when {
                                joystickKeys.containsKey(key) -> joystickKeys[key] ?: 0
                                buttonKeys.contains(key) -> 1
                                else -> 0
                            }
                        }
                        allMacroSteps.add(
                            MacroStep(
                                stepStateList = steps,
                                stepTime = macroSubEvent.keepTime.toLong()
                            )
                        )
                    }
                    // The interval becomes a separate all-zero step, so each sub-event adds zero,
                    // one or two steps.
                    if (macroSubEvent.intervalTime > 0) {
                        allMacroSteps.add(
                            MacroStep(
                                stepStateList = List(supportKeys.size) { 0 },
                                stepTime = macroSubEvent.intervalTime.toLong()
                            )
                        )
                    }
                }

            }

            // stepNumber always equals the number of steps built, including the zero-filled
            // interval steps.
            val macroData = MacroData(
                macroData = allMacroSteps,
                macroIndex = gamepadKey.rawValue, // 使用实际按键的 rawValue
                cycleTime = macroTouchEvent.cycleTime,
                burstMode = macroTouchEvent.cycle,
                stepNumber = allMacroSteps.size
            )
            
            resultList.add(
                GMMacroConvertedData(
                    macroKey = gamepadKey,
                    macroData = macroData,
                    supportKeyList = supportKeys
                )
            )
        }
        
        return resultList
    }

    /**
     * Resolves a code for support-key inference. Stick direction codes 0xE0 to 0xF8 collapse to
     * L3D or R3D, and all other codes go through convertToGamepadKey.
     */
    private fun mapSdkKeyToSupportKey(keyValue: Int): GamepadKey? {
        val joystickMapping = mapJoystickKeyValue(keyValue)
        if (joystickMapping != null && joystickMapping.first != null) {
            return joystickMapping.first
        }
        return convertToGamepadKey(keyValue)
    }

    /**
     * Returns the stick and its direction state value for the eighteen stick codes: 0xE0 to 0xE8
     * for the left stick and 0xF0 to 0xF8 for the right. Any other code returns null.
     */
    private fun mapJoystickKeyValue(keyValue: Int): Pair<GamepadKey, Int>? {
        return when (keyValue) {
            0xE0 -> GamepadKey.L3D to JoystickState.RELEASED.value
            0xE1 -> GamepadKey.L3D to JoystickState.LEFT.value
            0xE2 -> GamepadKey.L3D to JoystickState.RIGHT.value
            0xE3 -> GamepadKey.L3D to JoystickState.UP.value
            0xE4 -> GamepadKey.L3D to JoystickState.DOWN.value
            0xE5 -> GamepadKey.L3D to JoystickState.LEFT_UP.value
            0xE6 -> GamepadKey.L3D to JoystickState.RIGHT_UP.value
            0xE7 -> GamepadKey.L3D to JoystickState.LEFT_DOWN.value
            0xE8 -> GamepadKey.L3D to JoystickState.RIGHT_DOWN.value
            0xF0 -> GamepadKey.R3D to JoystickState.RELEASED.value
            0xF1 -> GamepadKey.R3D to JoystickState.LEFT.value
            0xF2 -> GamepadKey.R3D to JoystickState.RIGHT.value
            0xF3 -> GamepadKey.R3D to JoystickState.UP.value
            0xF4 -> GamepadKey.R3D to JoystickState.DOWN.value
            0xF5 -> GamepadKey.R3D to JoystickState.LEFT_UP.value
            0xF6 -> GamepadKey.R3D to JoystickState.RIGHT_UP.value
            0xF7 -> GamepadKey.R3D to JoystickState.LEFT_DOWN.value
            0xF8 -> GamepadKey.R3D to JoystickState.RIGHT_DOWN.value
            else -> null
        }
    }

    /**
     * 将按键值转换为字符串表示
     */
    fun convertKeyToString(keyValue: Int): String {
        // Gives labels for the same SDK codes as convertToGamepadKey, plus 0xAD as "HOME".
        // Direction codes are shown as arrows, and anything else becomes "UNKNOWN".
        return when (keyValue) {
            // ===== 功能键 =====

            0xA0 -> "A"
            0xA1 -> "B"
            0xA2 -> "X"
            0xA3 -> "Y"

            // ===== 肩键 / 扳机 =====
            0xA4 -> "L1"
            0xA5 -> "L2"
            0xA7 -> "R1"
            0xA8 -> "R2"

            // ===== 系统键 =====
            0xAA -> "-"
            0xAB -> "+"

            // ===== 摇杆按下 =====
            0xA6 -> "L3"
            0xA9 -> "R3"

            // ===== 摇杆（部分 SDK 映射值） =====
            0xE0 -> "LS"
            0xF0 -> "RS"

            // ===== 方向键 =====
            0xD4 -> "▼"
            0xD3 -> "▲"
            0xD2 -> "▶"
            0xD1 -> "◀"

            // ===== Home =====
            0xAD -> "HOME"

            // ===== 宏键 =====
            0x01 -> "M1"
            0x02 -> "M2"
            0x03 -> "M3"
            0x04 -> "M4"
            0x05 -> "M5"
            0x06 -> "M6"

            else -> "UNKNOWN"
        }
    }

    /**
     * 将触控按键位值转换为字符串表示
     */
    fun convertTouchKeyToString(keyValue: Int): String {
        // Matches single-bit values exactly. A value with several bits set, such as 0x0003,
        // returns "UNKNOWN" rather than several labels.
        return when (keyValue) {
            0x0001 -> "A"
            0x0002 -> "B"
            0x0004 -> "X"
            0x0008 -> "Y"
            0x0040 -> "◀"
            0x0080 -> "▶"
            0x0100 -> "▲"
            0x0200 -> "▼"
            0x0400 -> "-"
            0x0800 -> "+"
            0x1000 -> "L1"
            0x2000 -> "L2"
            0x4000 -> "L3"
            0x8000 -> "R1"
            0x10000 -> "R2"
            0x20000 -> "R3"
            0x40000 -> "LS"
            0x80000 -> "RS"
            else -> "UNKNOWN"
        }
    }
}
