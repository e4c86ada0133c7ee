/*
 * Manages stored gamepad profiles through GamepadProfileDao and pushes a chosen profile's settings
 * to the connected device. Each profile keeps one JSON string per settings category (gamepad,
 * keyboard, mouse, media key, touch, sleep, and a combined v2 config). The save methods read a
 * profile, serialize one category into its column, and write it back with a new updatedAt.
 * applyProfileToDevice reads the profile and decodes its columns. For most platforms it fills any
 * missing keys with default entries and sends each category through JoyMiManager, waiting for each
 * callback before the next step; profiles on the "JOYMI_V2" platform go through JoyMiV2Repository
 * instead. After every step succeeds, the profile is marked active for its device.
 */
package top.cydatec.android.client.data.repositories

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.JoyMiGamepadConfig
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2ProfileConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.dao.GamepadProfileDao
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.data.model.JoyMiDeviceCapabilities

/**
 * A single instance is injected wherever it is needed; the DAO is its only dependency, and the
 * class keeps no mutable state of its own.
 */
@Singleton
class GamepadProfileRepository @Inject constructor(
    private val gamepadProfileDao: GamepadProfileDao
) {
    companion object {
        private const val TAG = "GamepadProfileRepo"
        /**
         * One shared Json instance is used by every parse and serialize method below. Because
         * ignoreUnknownKeys is set, stored JSON that has extra fields still decodes instead of
         * throwing.
         */
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }

    /**
     * 获取指定设备的所有配置
     */
    fun getProfilesByDevice(platform: String, vid: String, pid: String): Flow<List<GamepadProfile>> {
        // Returns the DAO's Flow unchanged, so collectors see whatever updates the DAO emits for
        // this platform/vid/pid triple.
        return gamepadProfileDao.getProfilesByDevice(platform, vid, pid)
    }

    /**
     * 获取配置详情
     */
    suspend fun getProfileById(id: String): GamepadProfile? {
        return gamepadProfileDao.getProfileById(id)
    }

    /**
     * 获取设备当前活跃的配置
     */
    suspend fun getActiveProfile(platform: String, vid: String, pid: String): GamepadProfile? {
        return gamepadProfileDao.getActiveProfile(platform, vid, pid)
    }

    /**
     * 创建新配置
     */
    suspend fun createProfile(
        name: String,
        platform: String,
        vid: String,
        pid: String
    ): GamepadProfile {
        // Only these four fields are passed, so every other field, including id, takes its default
        // from GamepadProfile. The same instance is inserted and returned, which gives the caller
        // the id that was stored.
        val profile = GamepadProfile(
            name = name,
            platform = platform,
            deviceVid = vid,
            devicePid = pid
        )
        gamepadProfileDao.insert(profile)
        Log.i(TAG, "Created profile: ${profile.id}, name=$name")
        return profile
    }

    /**
     * 更新配置（名称等基本信息）
     */
    suspend fun updateProfile(profile: GamepadProfile) {
        // updatedAt is always overwritten here. Every other field of the caller's copy is written
        // exactly as given.
        gamepadProfileDao.update(profile.copy(updatedAt = System.currentTimeMillis()))
        Log.i(TAG, "Updated profile: ${profile.id}")
    }

    /**
     * 删除配置
     */
    suspend fun deleteProfile(profile: GamepadProfile) {
        gamepadProfileDao.delete(profile)
        Log.i(TAG, "Deleted profile: ${profile.id}")
    }

    /**
     * 重命名配置
     */
    suspend fun renameProfile(id: String, newName: String) {
        // An unknown id returns silently, with no log and no error.
        val profile = gamepadProfileDao.getProfileById(id) ?: return
        gamepadProfileDao.update(profile.copy(name = newName, updatedAt = System.currentTimeMillis()))
        Log.i(TAG, "Renamed profile: $id -> $newName")
    }

    /**
     * 标记为活跃配置
     */
    suspend fun setActiveProfile(platform: String, vid: String, pid: String, profileId: String) {
        // The clear runs before the set. That way, when profileId belongs to this device, the new
        // flag is not wiped by the clear. These are two separate DAO calls made in sequence.
        gamepadProfileDao.clearActiveProfile(platform, vid, pid)
        gamepadProfileDao.setActiveProfile(profileId)
        Log.i(TAG, "Set active profile: $profileId")
    }

    // ── JSON 解析工具方法 ──

    /**
     * 解析游戏手柄配置 JSON
     */
    fun parseGamepadConfigs(jsonStr: String): List<JoyMiGamepadConfig> {
        // Any decoding failure is logged and turned into an empty list, so callers cannot tell
        // malformed JSON apart from a category with no entries. In applyProfileToDevice, that
        // empty list is then filled with a default entry for every available key.
        return try {
            json.decodeFromString(ListSerializer(JoyMiGamepadConfig.serializer()), jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse gamepad configs: ${e.message}")
            emptyList()
        }
    }

    /**
     * 解析键盘配置 JSON
     */
    fun parseKeyboardConfigs(jsonStr: String): List<JoyMiKeyboardConfig> {
        return try {
            json.decodeFromString(ListSerializer(JoyMiKeyboardConfig.serializer()), jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse keyboard configs: ${e.message}")
            emptyList()
        }
    }

    /**
     * 解析鼠标配置 JSON
     */
    fun parseMouseConfigs(jsonStr: String): List<JoyMiMouseConfig> {
        return try {
            json.decodeFromString(ListSerializer(JoyMiMouseConfig.serializer()), jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse mouse configs: ${e.message}")
            emptyList()
        }
    }

    /**
     * 解析多媒体键配置 JSON
     */
    fun parseMediaKeyConfigs(jsonStr: String): List<JoyMiMediaKeyConfig> {
        return try {
            json.decodeFromString(ListSerializer(JoyMiMediaKeyConfig.serializer()), jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse media key configs: ${e.message}")
            emptyList()
        }
    }

    /**
     * 解析触屏配置 JSON
     */
    fun parseTouchConfigs(jsonStr: String): List<JoyMiTouchConfig> {
        return try {
            json.decodeFromString(ListSerializer(JoyMiTouchConfig.serializer()), jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse touch configs: ${e.message}")
            emptyList()
        }
    }

    /**
     * 解析休眠/关闭配置 JSON
     */
    fun parseSleepConfig(jsonStr: String): JoyMiSleepConfig? {
        return try {
            // The nullable serializer lets a stored JSON null decode to null rather than throw.
            // Either null or a failure makes applyProfileToDevice skip the sleep step.
            json.decodeFromString(JoyMiSleepConfig.serializer().nullable, jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse sleep config: ${e.message}")
            null
        }
    }

    /**
     * 解析 JoyMi v2 完整配置 JSON
     */
    fun parseJoyMiV2Config(jsonStr: String): JoyMiV2ProfileConfig {
        // On failure this returns a JoyMiV2ProfileConfig built by its no-argument constructor, so
        // applying the profile goes ahead with that object rather than stopping.
        return try {
            json.decodeFromString(JoyMiV2ProfileConfig.serializer(), jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse JoyMi v2 config: ${e.message}")
            JoyMiV2ProfileConfig()
        }
    }

    // ── 序列化工具方法 ──

    /**
     * 序列化游戏手柄配置
     */
    fun serializeGamepadConfigs(configs: List<JoyMiGamepadConfig>): String {
        // The serialize methods do not catch exceptions; an encoding failure propagates to the
        // save method that called them.
        return json.encodeToString(ListSerializer(JoyMiGamepadConfig.serializer()), configs)
    }

    /**
     * 序列化键盘配置
     */
    fun serializeKeyboardConfigs(configs: List<JoyMiKeyboardConfig>): String {
        return json.encodeToString(ListSerializer(JoyMiKeyboardConfig.serializer()), configs)
    }

    /**
     * 序列化鼠标配置
     */
    fun serializeMouseConfigs(configs: List<JoyMiMouseConfig>): String {
        return json.encodeToString(ListSerializer(JoyMiMouseConfig.serializer()), configs)
    }

    /**
     * 序列化多媒体键配置
     */
    fun serializeMediaKeyConfigs(configs: List<JoyMiMediaKeyConfig>): String {
        return json.encodeToString(ListSerializer(JoyMiMediaKeyConfig.serializer()), configs)
    }

    /**
     * 序列化触屏配置
     */
    fun serializeTouchConfigs(configs: List<JoyMiTouchConfig>): String {
        return json.encodeToString(ListSerializer(JoyMiTouchConfig.serializer()), configs)
    }

    /**
     * 序列化休眠/关闭配置
     */
    fun serializeSleepConfig(config: JoyMiSleepConfig): String {
        // This uses the non-nullable serializer, so a saved sleep config is always an object, even
        // though parseSleepConfig also accepts null.
        return json.encodeToString(JoyMiSleepConfig.serializer(), config)
    }

    /**
     * 序列化 JoyMi v2 完整配置
     */
    fun serializeJoyMiV2Config(config: JoyMiV2ProfileConfig): String {
        return json.encodeToString(JoyMiV2ProfileConfig.serializer(), config)
    }

    // ── 补全缺失按键配置 ──
    // 按可用按键列表生成完整配置，配置中缺失的按键用默认值补全。

    /**
     * 补全游戏手柄配置：将缺失的按键 key 用默认映射补全
     */
    private fun completeGamepadConfigs(
        configs: List<JoyMiGamepadConfig>,
        availableKeys: List<Int>
    ): List<JoyMiGamepadConfig> {
        // associateBy keeps the last entry when a key repeats. The result follows the order of
        // availableKeys and drops configs whose key is not in that list. For example, configs with
        // keys [3, 3', 9] and available keys [1, 3] give [JoyMiGamepadConfig(1, 1), 3'].
        val configMap = configs.associateBy { it.key }
        return availableKeys.map { key ->
            configMap[key] ?: JoyMiGamepadConfig(key, key) // 默认映射到自身
        }
    }

    /**
     * 补全键盘配置：将缺失的按键 key 用默认映射补全
     */
    private fun completeKeyboardConfigs(
        configs: List<JoyMiKeyboardConfig>,
        availableKeys: List<Int>
    ): List<JoyMiKeyboardConfig> {
        val configMap = configs.associateBy { it.key }
        // Each missing key gets the same fixed filler entry shown here, with only its key changed.
        // Duplicate keys and unlisted keys are handled as in completeGamepadConfigs.
        return availableKeys.map { key ->
            configMap[key] ?: JoyMiKeyboardConfig(key, 0, listOf(0, 0))
        }
    }

    /**
     * 补全鼠标配置：将缺失的按键 key 用默认映射补全
     */
    private fun completeMouseConfigs(
        configs: List<JoyMiMouseConfig>,
        availableKeys: List<Int>
    ): List<JoyMiMouseConfig> {
        val configMap = configs.associateBy { it.key }
        // Works the same way as the keyboard completion, using a mouse filler entry with its four
        // trailing zero fields.
        return availableKeys.map { key ->
            configMap[key] ?: JoyMiMouseConfig(key, 0, 0, 0, 0)
        }
    }

    /**
     * 补全多媒体键配置：将缺失的按键 key 用默认值补全
     */
    private fun completeMediaKeyConfigs(
        configs: List<JoyMiMediaKeyConfig>,
        availableKeys: List<Int>
    ): List<JoyMiMediaKeyConfig> {
        val configMap = configs.associateBy { it.key }
        // Works the same way, giving each missing media key a second field of 0.
        return availableKeys.map { key ->
            configMap[key] ?: JoyMiMediaKeyConfig(key, 0)
        }
    }

    /**
     * 补全触屏配置：将缺失的按键 key 用默认值补全
     */
    private fun completeTouchConfigs(
        configs: List<JoyMiTouchConfig>,
        availableKeys: List<Int>
    ): List<JoyMiTouchConfig> {
        val configMap = configs.associateBy { it.key }
        // Callers pass the touch key list here, not the gamepad key list. Each missing key gets
        // the fixed value shown as its second field.
        return availableKeys.map { key ->
            configMap[key] ?: JoyMiTouchConfig(key, 14)
        }
    }

    // ── 前端编辑保存方法 ──

    /**
     * 保存游戏手柄配置
     */
    suspend fun saveGamepadConfig(profileId: String, configs: List<JoyMiGamepadConfig>) {
        // If the id is not found, nothing is saved and nothing is logged. Only this category's
        // column and updatedAt change; the other category columns are written back as they were
        // read.
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeGamepadConfigs(configs)
        gamepadProfileDao.update(profile.copy(
            gamepadConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /**
     * 保存键盘配置
     */
    suspend fun saveKeyboardConfig(profileId: String, configs: List<JoyMiKeyboardConfig>) {
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeKeyboardConfigs(configs)
        gamepadProfileDao.update(profile.copy(
            keyboardConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /**
     * 保存鼠标配置
     */
    suspend fun saveMouseConfig(profileId: String, configs: List<JoyMiMouseConfig>) {
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeMouseConfigs(configs)
        gamepadProfileDao.update(profile.copy(
            mouseConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /**
     * 保存多媒体键配置
     */
    suspend fun saveMediaKeyConfig(profileId: String, configs: List<JoyMiMediaKeyConfig>) {
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeMediaKeyConfigs(configs)
        gamepadProfileDao.update(profile.copy(
            mediaKeyConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /**
     * 保存触屏配置
     */
    suspend fun saveTouchConfig(profileId: String, configs: List<JoyMiTouchConfig>) {
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeTouchConfigs(configs)
        gamepadProfileDao.update(profile.copy(
            touchConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /**
     * 保存休眠/关闭配置
     */
    suspend fun saveSleepConfig(profileId: String, config: JoyMiSleepConfig) {
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeSleepConfig(config)
        gamepadProfileDao.update(profile.copy(
            sleepConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /**
     * 保存 JoyMi v2 配置
     */
    suspend fun saveJoyMiV2Config(profileId: String, config: JoyMiV2ProfileConfig) {
        // The v2 config lives in its own column. Saving it leaves the per-category columns used by
        // the other platforms' apply path untouched.
        val profile = gamepadProfileDao.getProfileById(profileId) ?: return
        val json = serializeJoyMiV2Config(config)
        gamepadProfileDao.update(profile.copy(
            joyMiV2ConfigJson = json,
            updatedAt = System.currentTimeMillis()
        ))
    }

    // ── 应用到设备（公开方法）──

    /**
     * 将配置应用到 JoyMi 设备
     * @return true if the profile was applied successfully
     */
    suspend fun applyProfileToDevice(profileId: String): Boolean {
        // A missing profile is the only failure that returns false before the try block.
        val profile = gamepadProfileDao.getProfileById(profileId) ?: run {
            Log.e(TAG, "Profile not found: $profileId")
            return false
        }

        Log.i(TAG, "Applying profile to device: ${profile.name}")

        // Every exception thrown in this block, including cancellation while waiting on a device
        // callback, is caught below and reported as false.
        try {
            // v2 profiles skip all seven steps below. Exceptions from the v2 path are still caught
            // by this try.
            if (profile.platform == "JOYMI_V2") {
                return applyJoyMiV2Profile(profile)
            }

            // 1. 游戏手柄键位配置（补全缺失按键）
            val availableGamepadKeys = JoyMiManager.getValidGamepadKeys()
            // The gamepad key list fetched above is reused for the keyboard, mouse and media key
            // steps.
            val gamepadConfigs = parseGamepadConfigs(profile.gamepadConfigJson)
            val fullGamepadConfigs = completeGamepadConfigs(gamepadConfigs, availableGamepadKeys)
            // After completion the list has exactly one entry per available key. It can only be
            // empty when the device reports no gamepad keys, and the same holds for the later
            // isNotEmpty checks.
            if (fullGamepadConfigs.isNotEmpty()) {
                // The pid comes from the live device info. With no info loaded, the profile's own
                // pid is used instead.
                val pid = JoyMiManager.deviceInfoState.value?.pid ?: profile.devicePid
                // The live device's pid is preferred over the stored one. Only the exact string
                // "2001" sends a single "gp" write; every other pid sends two writes.
                val isLegacy = pid == "2001"
                if (isLegacy) {
                    // 2001: 无 mode 区分，用 "gp"
                    suspendCancellableCoroutine<Unit> { cont ->
                        JoyMiManager.setGamepadConfig(fullGamepadConfigs, "gp") { cont.resume(Unit) }
                    }
                } else {
                    // 其他设备: xinput + dinput 都需要配置
                    suspendCancellableCoroutine<Unit> { cont ->
                        JoyMiManager.setGamepadConfig(fullGamepadConfigs, "xinput") { cont.resume(Unit) }
                    }
                    // This suspension starts only after the xinput callback has resumed the first
                    // one, so the two writes never overlap. If a callback never fires, the apply
                    // call waits until cancelled.
                    suspendCancellableCoroutine<Unit> { cont ->
                        JoyMiManager.setGamepadConfig(fullGamepadConfigs, "dinput") { cont.resume(Unit) }
                    }
                }
            }

            // 2. 键盘键位配置
            val keyboardConfigs = parseKeyboardConfigs(profile.keyboardConfigJson)
            // The keyboard entries are completed against the gamepad key list, not a
            // keyboard-specific list.
            val fullKeyboardConfigs = completeKeyboardConfigs(keyboardConfigs, availableGamepadKeys)
            if (fullKeyboardConfigs.isNotEmpty()) {
                // Each category waits for its callback before the next begins, so device writes
                // happen strictly in the order 1 through 6.
                suspendCancellableCoroutine<Unit> { cont ->
                    JoyMiManager.setKeyboardConfig(fullKeyboardConfigs) { cont.resume(Unit) }
                }
            }

            // 3. 鼠标按键配置
            val mouseConfigs = parseMouseConfigs(profile.mouseConfigJson)
            val fullMouseConfigs = completeMouseConfigs(mouseConfigs, availableGamepadKeys)
            if (fullMouseConfigs.isNotEmpty()) {
                suspendCancellableCoroutine<Unit> { cont ->
                    JoyMiManager.setMouseConfig(fullMouseConfigs) { cont.resume(Unit) }
                }
            }

            // 4. 多媒体按键配置
            val mediaKeyConfigs = parseMediaKeyConfigs(profile.mediaKeyConfigJson)
            val fullMediaKeyConfigs = completeMediaKeyConfigs(mediaKeyConfigs, availableGamepadKeys)
            if (fullMediaKeyConfigs.isNotEmpty()) {
                suspendCancellableCoroutine<Unit> { cont ->
                    JoyMiManager.setMediaKeyConfig(fullMediaKeyConfigs) { cont.resume(Unit) }
                }
            }

            // 5. 触屏手柄配置（触摸屏映射）
            val availableTouchKeys = JoyMiManager.getValidTouchGamepadKeys()
            // Unlike the earlier categories, touch entries are completed against the touch key
            // list fetched just above.
            val touchConfigs = parseTouchConfigs(profile.touchConfigJson)
            val fullTouchConfigs = completeTouchConfigs(touchConfigs, availableTouchKeys)
            if (fullTouchConfigs.isNotEmpty()) {
                suspendCancellableCoroutine<Unit> { cont ->
                    JoyMiManager.setTouchConfig(fullTouchConfigs) { cont.resume(Unit) }
                }
            }

            // 6. 休眠/关闭配置（按 never_shutdown 支持情况规范化）
            val sleepConfig = parseSleepConfig(profile.sleepConfigJson)
            // The sleep config is never filled with defaults; it is sent only when the stored JSON
            // decodes to an object.
            if (sleepConfig != null) {
                // This runs before supportsNeverShutdown is queried, keeping that order within the
                // sleep step.
                JoyMiManager.ensureDeviceInfoLoaded()
                // The decoded config is passed through normalized with the capability flag, and
                // only the result is sent to the device.
                val normalizedSleep = sleepConfig.normalized(JoyMiManager.supportsNeverShutdown())
                suspendCancellableCoroutine<Unit> { cont ->
                    JoyMiManager.setSleepConfig(normalizedSleep) { cont.resume(Unit) }
                }
            }

            // 7. 设置活跃配置
            setActiveProfile(profile.platform, profile.deviceVid, profile.devicePid, profileId)

            // This is reached only after every step has finished without throwing, so the profile
            // is marked active only on a full apply.
            Log.i(TAG, "Profile applied to device successfully: ${profile.name}")
            return true
        } catch (e: Exception) {
            // The stack trace is logged. Any categories already written to the device before the
            // failure stay as they are.
            Log.e(TAG, "Failed to apply profile to device: ${e.message}", e)
            return false
        }
    }

    /**
     * Each JoyMiV2Repository setter returns a Boolean, and the first false ends the method with
     * false. Writes made before that remain on the device, and the profile is not marked active.
     * Exceptions are not caught here; they reach the try in applyProfileToDevice.
     */
    private suspend fun applyJoyMiV2Profile(profile: GamepadProfile): Boolean {
        val config = parseJoyMiV2Config(profile.joyMiV2ConfigJson)

        // One setRemapConfigs call is made for each mode entry the adapter derives from the
        // config, in the order returned.
        JoyMiV2Adapter.profileRemapModeConfigs(config).forEach { modeConfig ->
            if (!JoyMiV2Repository.setRemapConfigs(modeConfig.configs, modeConfig.mode)) return false
        }
        // Empty joystick and curve lists are skipped rather than sent, so the device keeps its
        // current values for those settings.
        if (config.joystickConfigs.isNotEmpty() &&
            !JoyMiV2Repository.setJoystickConfigs(config.joystickConfigs)
        ) return false
        if (config.joystickCurveConfigs.isNotEmpty() &&
            !JoyMiV2Repository.setJoystickCurveConfigs(config.joystickCurveConfigs)
        ) return false
        config.vibrationConfig?.let {
            if (!JoyMiV2Repository.setVibrationConfig(it)) return false
        }
        config.sleepConfig?.let {
            // This path reads whatever device info is present without calling
            // ensureDeviceInfoLoaded. Missing vid and pid fall back to the profile's stored
            // values, and a null version is passed straight to parseFirmwareVersion.
            val deviceInfo = JoyMiManager.deviceInfoState.value
            val neverShutdownSupported = JoyMiDeviceCapabilities.supportsNeverShutdown(
                deviceInfo?.vid ?: profile.deviceVid,
                deviceInfo?.pid ?: profile.devicePid,
                JoyMiManager.parseFirmwareVersion(deviceInfo?.version)
            )
            val normalizedSleep = it.normalized(neverShutdownSupported)
            if (!JoyMiV2Repository.setSleepConfig(normalizedSleep)) return false
        }
        if (config.touchConfigs.isNotEmpty() &&
            !JoyMiV2Repository.setTouchConfigs(config.touchConfigs)
        ) return false
        // Each macro is sent in a separate call, in list order, and the loop stops at the first
        // one that fails.
        config.macroConfigs.forEach {
            if (!JoyMiV2Repository.setMacroConfig(it)) return false
        }

        // This is reached only after every non-empty section was accepted, which mirrors the final
        // step of the non-v2 path.
        setActiveProfile(profile.platform, profile.deviceVid, profile.devicePid, profile.id)
        Log.i(TAG, "JoyMi v2 profile applied to device successfully: ${profile.name}")
        return true
    }
}
