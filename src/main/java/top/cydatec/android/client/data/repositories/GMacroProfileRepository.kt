package top.cydatec.android.client.data.repositories

import android.util.Log

import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.kr.model.MacroPoint
import com.quavetro.platform.kr.model.MacroRockerLinear
import com.quavetro.platform.kr.response.BurstSupportRsp
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import com.quavetro.platform.kr.response.MacroMappingKeyRsp
import com.quavetro.platform.kr.response.MacroSubConfigRsp
import com.quavetro.platform.kr.response.MacroSupportRsp
import com.quavetro.platform.kr.response.MapperSettingRsp
import com.quavetro.platform.kr.response.MapperSupportRsp
import com.quavetro.platform.kr.response.QueryHandleModeRsp
import com.quavetro.platform.kr.response.QueryHandleTimeRsp
import com.quavetro.platform.kr.response.RecordSupportRsp
import com.quavetro.platform.listener.CommunicateCallback

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This class holds no state. Each method is a one-shot wrapper that turns a CommunicateCallback
 * call on the CommunicateController singleton into a suspend call. Methods returning a response
 * type throw on failure; methods returning Boolean return false on failure.
 */
@Singleton
class GMacroProfileRepository @Inject constructor() {

    companion object {
        /**
         * This is exactly 23 characters, the longest tag Log.isLoggable accepts before API 26.
         */
        private const val TAG = "GMacroProfileRepository"

        private val sharedInstance by lazy { GMacroProfileRepository() }

        /** For callers outside injection; the class holds no state, so any instance does. */
        fun getInstance(): GMacroProfileRepository = sharedInstance
    }

    /**
     * Query mapper setting handle key
     * @return MapperSettingRsp containing mapper setting configuration
     */
    suspend fun queryMapperSettingHandleKey(): MapperSettingRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryMapperSettingHandleKey: Starting query")
        // The request is sent before the cancellation handler is registered. If the callback fires
        // synchronously inside this call, the continuation is already resumed by then, which
        // suspendCancellableCoroutine allows.
        CommunicateController.getInstance().queryMapperSettingHandleKey(
            object : CommunicateCallback<MapperSettingRsp> {
                override fun onSuccess(data: MapperSettingRsp) {
                    // Each callback object must complete the continuation at most once. A second
                    // resume, or a resume after resumeWithException, throws IllegalStateException.
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    // Query methods report failure by throwing IllegalStateException with code and
                    // msg in its message, so callers need try/catch or runCatching. A null msg
                    // appears as the text null.
                    continuation.resumeWithException(IllegalStateException("queryMapperSettingHandleKey failed: $code $msg"))
                }
            },
        )

        // The handler is empty, so cancelling the caller does not withdraw the request from
        // CommunicateController. A callback that arrives after cancellation resumes an already
        // cancelled continuation, and that result is ignored. Only one handler may be registered
        // per continuation; a second invokeOnCancellation throws.
        continuation.invokeOnCancellation { }
    }

    /**
     * Query mapper information and key mappings
     * @return MacroMappingKeyRsp containing mapper info and key mappings
     */
    suspend fun queryMapperInfo(): MacroMappingKeyRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryMapperInfo: Starting query")
        CommunicateController.getInstance().queryMapperInfo(
            object : CommunicateCallback<MacroMappingKeyRsp> {
                override fun onSuccess(data: MacroMappingKeyRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryMapperInfo failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query handle configuration information
     * @return MacroHandleConfigRsp containing handle configuration data
     */
    suspend fun queryHandleInfo(): MacroHandleConfigRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryHandleInfo: Starting query")
        CommunicateController.getInstance().queryHandleInfo(
            object : CommunicateCallback<MacroHandleConfigRsp> {
                override fun onSuccess(data: MacroHandleConfigRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryHandleInfo failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query burst handle key module
     * @return BurstSupportRsp containing burst support information
     */
    suspend fun queryBurstHandleKey(): BurstSupportRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryBurstHandleKey: Starting query")
        CommunicateController.getInstance().queryBurstHandleKey(
            object : CommunicateCallback<BurstSupportRsp> {
                override fun onSuccess(data: BurstSupportRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryBurstHandleKey failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query macro handle key module
     * @return MacroSupportRsp containing macro support information
     */
    suspend fun queryMacroHandleKey(): MacroSupportRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryMacroHandleKey: Starting query")
        CommunicateController.getInstance().queryMacroHandleKey(
            object : CommunicateCallback<MacroSupportRsp> {
                override fun onSuccess(data: MacroSupportRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryMacroHandleKey failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query handle time configuration
     * @return QueryHandleTimeRsp containing handle time configuration data
     */
    suspend fun queryHandleTime(): QueryHandleTimeRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryHandleTime: Starting query")
        CommunicateController.getInstance().queryHandleTime(
            object : CommunicateCallback<QueryHandleTimeRsp> {
                override fun onSuccess(data: QueryHandleTimeRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryHandleTime failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query child handle key module
     * @return RecordSupportRsp containing child handle key configuration data
     */
    suspend fun queryChildHandleKey(): RecordSupportRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryChildHandleKey: Starting query")
        CommunicateController.getInstance().queryChildHandleKey(
            object : CommunicateCallback<RecordSupportRsp> {
                override fun onSuccess(data: RecordSupportRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryChildHandleKey failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query macro information
     * @return MacroSubConfigRsp containing macro subroutine configuration
     */
    suspend fun queryMacroInfo(): MacroSubConfigRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryMacroInfo: Starting query")
        CommunicateController.getInstance().queryMacroInfo(
            object : CommunicateCallback<MacroSubConfigRsp> {
                override fun onSuccess(data: MacroSubConfigRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryMacroInfo failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set key mapping for macro key
     * @param originalKey The original key code that needs to be remapped
     * @param mappedKey The target key code to map the original key to
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroKeyMapping(originalKey: Int, mappedKey: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroKeyMapping: originalKey=$originalKey, mappedKey=$mappedKey")
        // originalKey goes first and mappedKey second. Both are Int, so a swap compiles and maps
        // the keys the other way round.
        CommunicateController.getInstance().setMacroKeyMapping(
            originalKey,
            mappedKey,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    // Setter methods turn onFail into false and drop code and msg. A failed
                    // request therefore looks the same as the device answering false.
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro configuration parameters
     * @param value Macro value
     * @param index Macro index
     * @param cycle Macro cycle count
     * @param keepTime Macro keep time
     * @param intervalTime Macro interval time
     * @param childKeys Array of child keys
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroKey(
        value: Int,
        index: Int,
        cycle: Int,
        keepTime: Int,
        intervalTime: Int,
        childKeys: IntArray,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroKey: value=$value, index=$index, cycle=$cycle, keepTime=$keepTime, intervalTime=$intervalTime, childKeys=${childKeys.contentToString()}")
        // The argument order must match CommunicateController.setMacroKey: value, index, cycle,
        // keepTime, intervalTime, childKeys. The first five are all Int, so a swapped pair still
        // compiles.
        CommunicateController.getInstance().setMacroKey(
            value,
            index,
            cycle,
            keepTime,
            intervalTime,
            childKeys,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro cycle time configuration
     * @param keyCode Key code for macro cycle time setting
     * @param cycleTime Cycle time
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroCycleTime(keyCode: Int, cycleTime: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroCycleTime: keyCode=$keyCode, cycleTime=$cycleTime")
        CommunicateController.getInstance().setMacroCycleTime(
            keyCode,
            cycleTime,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro burst configuration parameters
     * @param keyCode Key code for burst setting
     * @param method Burst method
     * @param speed Burst speed
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroBurst(keyCode: Int, method: Int, speed: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroBurst: keyCode=$keyCode, method=$method, speed=$speed")
        // method and speed are both Int and sit next to each other, so a swap still compiles.
        CommunicateController.getInstance().setMacroBurst(
            keyCode,
            method,
            speed,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro rocker configuration
     * @param baseRockerData MacroRockerLinear data for base rocker configuration
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroRocker(baseRockerData: MacroRockerLinear): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroRocker: baseRockerData=$baseRockerData")
        CommunicateController.getInstance().setMacroRocker(
            baseRockerData,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro rocker point configuration
     * @param method Rocker point method
     * @param maxLength Max length of the point list
     * @param macroPointList List of macro points
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroRockerPoint(
        method: Int,
        maxLength: Int,
        macroPointList: List<MacroPoint>,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroRockerPoint: method=$method, maxLength=$maxLength, macroPointList=$macroPointList")
        // maxLength is passed separately from macroPointList and is not checked against its size
        // here.
        CommunicateController.getInstance().setMacroRockerPoint(
            method,
            maxLength,
            macroPointList,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro trigger configuration
     * @param leftStart Left trigger start value
     * @param leftEnd Left trigger end value
     * @param rightStart Right trigger start value
     * @param rightEnd Right trigger end value
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroTrigger(leftStart: Int, leftEnd: Int, rightStart: Int, rightEnd: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroTrigger: leftStart=$leftStart, leftEnd=$leftEnd, rightStart=$rightStart, rightEnd=$rightEnd")
        // All four trigger values are Int, passed left pair first, then right pair. A swapped
        // start and end still compiles.
        CommunicateController.getInstance().setMacroTrigger(
            leftStart,
            leftEnd,
            rightStart,
            rightEnd,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro vibration configuration
     * @param left Left vibration value
     * @param right Right vibration value
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroVibration(left: Int, right: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroVibration: left=$left, right=$right")
        CommunicateController.getInstance().setMacroVibration(
            left,
            right,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Sets one motor (0x00 left, 0x01 right) through setMacroVibration, keeping the other motor at
     * the value the device reports. False when the current values cannot be read.
     */
    suspend fun setMotorState(motor: Int, level: Int): Boolean {
        val current = runCatching { queryHandleInfo().macroVibrate }.getOrNull() ?: return false
        return if (motor == 0x00) {
            setMacroVibration(level, current.vibrationRight)
        } else {
            setMacroVibration(current.vibrationLeft, level)
        }
    }

    /**
     * Start handle vibration test (send left and right vibration values to test handle)
     * @param left Left vibration value
     * @param right Right vibration value
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun vibrationTest(left: Int, right: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "vibrationTest: left=$left, right=$right")
        // This takes the same left and right pair as setMacroVibration but routes it to
        // vibrationTest, and it reports failure as false in the same way.
        CommunicateController.getInstance().vibrationTest(
            left,
            right,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set macro trigger point configuration
     * @param method Trigger point method
     * @param maxLength Max length of the point list
     * @param macroPointList List of macro points
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setMacroTriggerPoint(
        method: Int,
        maxLength: Int,
        macroPointList: List<MacroPoint>,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setMacroTriggerPoint: method=$method, maxLength=$maxLength, macroPointList=$macroPointList")
        // As with setMacroRockerPoint, maxLength is not checked against macroPointList here.
        CommunicateController.getInstance().setMacroTriggerPoint(
            method,
            maxLength,
            macroPointList,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Start macro configuration process
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun startMacroInfo(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "startMacroInfo: Starting macro configuration")
        // Nothing here links startMacroInfo to completeMacroInfo, so pairing the two is up to the
        // caller.
        CommunicateController.getInstance().startMacroInfo(
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Complete macro configuration process
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun completeMacroInfo(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "completeMacroInfo: Completing macro configuration")
        CommunicateController.getInstance().completeMacroInfo(
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Reset firmware
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun resetFirmware(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "resetFirmware: Resetting firmware")
        CommunicateController.getInstance().resetFirmware(
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    // A false from resetFirmware may mean the device refused or the request
                    // failed; this method does not tell them apart.
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query handle mode status
     * @return QueryHandleModeRsp containing handle mode data
     */
    suspend fun queryHandleMode(): QueryHandleModeRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryHandleMode: Starting query")
        CommunicateController.getInstance().queryHandleMode(
            object : CommunicateCallback<QueryHandleModeRsp> {
                override fun onSuccess(data: QueryHandleModeRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    // Unlike switchHandleMode, this query throws on failure instead of returning
                    // false.
                    continuation.resumeWithException(IllegalStateException("queryHandleMode failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Switch handle mode
     * @param mode Mode type
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun switchHandleMode(mode: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "switchHandleMode: mode=$mode")
        CommunicateController.getInstance().switchHandleMode(
            mode,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    // false here also covers a failed request, and the new mode is not confirmed
                    // by a follow-up queryHandleMode.
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Switch to USB communication mode
     * @return Boolean indicating success (always true)
     */
    suspend fun switchToUsb(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "switchToUsb: Switching to USB communication mode")
        // No callback is passed, so no device answer is awaited. The method returns true as soon
        // as switchToUsb() returns. An exception thrown by switchToUsb() propagates to the caller
        // rather than becoming false.
        CommunicateController.getInstance().switchToUsb()
        Log.d(TAG, "switchToUsb: Successfully switched to USB mode")
        // This resume runs inside the suspendCancellableCoroutine block, so the function completes
        // without ever suspending.
        continuation.resume(true)

        // The handler is empty and is registered after resume(true), so cancellation has nothing
        // to stop here.
        continuation.invokeOnCancellation { }
    }

    /**
     * Switch to Bluetooth communication mode
     * @return Boolean indicating success (always true)
     */
    suspend fun switchToBluetooth(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "switchToBluetooth: Switching to Bluetooth communication mode")
        // This works like switchToUsb: there is no callback, and true only means
        // switchToBluetooth() returned without throwing.
        CommunicateController.getInstance().switchToBluetooth()
        Log.d(TAG, "switchToBluetooth: Successfully switched to Bluetooth mode")
        continuation.resume(true)

        continuation.invokeOnCancellation { }
    }

    /**
     * Set screen size configuration
     * @param orientation Screen orientation
     * @param width Screen width
     * @param height Screen height
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setScreenSize(orientation: Int, width: Int, height: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setScreenSize: orientation=$orientation, width=$width, height=$height")
        CommunicateController.getInstance().setScreenSize(
            orientation,
            width,
            height,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    // orientation, width and height are sent exactly as given, with no range or
                    // sign check.
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Set key mapping configuration
     * @param type Mapping type
     * @param keyCode Key code
     * @param x X coordinate
     * @param y Y coordinate
     * @param range Mapping range
     * @param sensitivity Sensitivity value
     * @param x1 Secondary X coordinate
     * @param y1 Secondary Y coordinate
     * @param attribute Attribute flags
     * @param page Mapping page number
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun setKeyMapping(
        type: Int,
        keyCode: Long,
        x: Int,
        y: Int,
        range: Int,
        sensitivity: Int,
        x1: Int,
        y1: Int,
        attribute: Int,
        page: Int,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "setKeyMapping: type=$type, keyCode=$keyCode, x=$x, y=$y, range=$range, sensitivity=$sensitivity, x1=$x1, y1=$y1, attribute=$attribute, page=$page")
        // keyCode is a Long here, unlike the Int key codes of the macro setters, and is passed
        // through unchanged.
        CommunicateController.getInstance().setKeyMapping(
            type,
            keyCode,
            x,
            y,
            range,
            sensitivity,
            x1,
            y1,
            attribute,
            page,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Key mapping end operation
     * @param page Mapping page number
     * @param packet Packet number
     * @return Boolean indicating success (true) or failure (false)
     */
    suspend fun keyMappingEnd(page: Int, packet: Int): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "keyMappingEnd: page=$page, packet=$packet")
        // This repository does not record which page and packet values were sent through
        // setKeyMapping, so the caller supplies matching values here.
        CommunicateController.getInstance().keyMappingEnd(
            page,
            packet,
            object : CommunicateCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resume(false)
                }
            },
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * Query mapper handle key module (mapper support information)
     * @return MapperSupportRsp containing mapper support information
     */
    suspend fun queryMapperHandleKey(): MapperSupportRsp = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "queryMapperHandleKey: Starting query")
        CommunicateController.getInstance().queryMapperHandleKey(
            object : CommunicateCallback<MapperSupportRsp> {
                override fun onSuccess(data: MapperSupportRsp) {
                    continuation.resume(data)
                }

                override fun onFail(code: Int, msg: String?) {
                    continuation.resumeWithException(IllegalStateException("queryMapperHandleKey failed: $code $msg"))
                }
            },
        )

        continuation.invokeOnCancellation { }
    }
}
