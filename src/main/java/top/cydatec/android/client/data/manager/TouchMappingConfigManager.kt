/*
 * Keeps named touch-mapping profiles as one JSON list in preferences, plus two side records: the
 * name of the globally applied profile and a JSON map from package name to the profile last
 * applied for that package. Every operation reads the whole list through getAllConfigs, changes it
 * and writes it all back through saveConfigs. Renames, rebinding and deletions also patch the
 * applied name and the per-package map, so those records keep naming profiles that still exist and
 * are bound to that package. getConfigForPackage uses the map to choose among several profiles
 * bound to the same package.
 */
package top.cydatec.android.client.data.manager

import android.content.Context
import android.util.Log
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.PreferencesManager
import top.cydatec.android.client.data.model.GMTouchMappingProfile
import top.cydatec.android.client.data.model.GMTouchMappingSetting

/**
 * 触屏映射配置管理器
 * 负责配置的保存、读取和管理
 */
class TouchMappingConfigManager(context: Context) {

  companion object {
    private const val TAG = "TouchMappingConfigManager"
    private const val CONFIG_LIST_KEY = "touch_mapping_configs"
    private const val APPLIED_CONFIG_KEY = "applied_config_name"
    /**
     * The stored value is a JSON object that maps a trimmed package name to a profile name.
     */
    private const val LAST_APPLIED_CONFIG_BY_GAME_KEY = "last_applied_config_by_game"
  }

  /**
   * Every access below goes through safe calls on preferences, so when it is null, reads return
   * null or defaults and writes are skipped without any error.
   */
  private val preferencesManager = PreferencesManager(context)

  /**
   * 获取所有配置列表
   */
  fun getAllConfigs(): List<GMTouchMappingProfile> {
    // A missing or empty stored value seeds a one-item list with the default profile and saves it.
    // A decoding failure returns that default list without saving, so the unreadable stored text
    // stays in place.
    return try {
      val configsJson = preferencesManager.preferences?.getString(CONFIG_LIST_KEY, null)
      if (!configsJson.isNullOrEmpty()) {
        Json.decodeFromString<List<GMTouchMappingProfile>>(configsJson)
      } else {
        // 首次启动，创建默认配置
        val defaultConfig = createDefaultConfig()
        val configs = listOf(defaultConfig)
        saveConfigs(configs)
        configs
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error loading configs", e)
      listOf(createDefaultConfig())
    }
  }

  /**
   * 保存配置列表
   */
  private fun saveConfigs(configs: List<GMTouchMappingProfile>) {
    try {
      val configsJson = Json.encodeToString(configs)
      preferencesManager.preferences?.edit()?.putString(CONFIG_LIST_KEY, configsJson)?.apply()
      Log.d(TAG, "Saved ${configs.size} configs")
    } catch (e: Exception) {
      Log.e(TAG, "Error saving configs", e)
    }
  }

  /**
   * 添加新配置
   */
  fun addConfig(config: GMTouchMappingProfile): Boolean {
    return try {
      // Profile names act as unique keys. A duplicate name is rejected with false and nothing is
      // written.
      val configs = getAllConfigs().toMutableList()
      
      // 检查是否已存在同名配置
      if (configs.any { it.name == config.name }) {
        Log.w(TAG, "Config with name '${config.name}' already exists")
        false
      } else {
        configs.add(config)
        saveConfigs(configs)
        Log.d(TAG, "Added config: ${config.name}")
        true
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error adding config", e)
      false
    }
  }

  /**
   * 更新配置
   */
  fun updateConfig(oldName: String, newConfig: GMTouchMappingProfile): Boolean {
    return try {
      val configs = getAllConfigs().toMutableList()
      val index = configs.indexOfFirst { it.name == oldName }
      // The collision check applies only to a real rename of an existing profile. Renaming "A" to
      // "B" while "B" exists returns false and writes nothing. Keeping the same name simply
      // replaces the entry in place.
      if (index != -1 && oldName != newConfig.name && configs.any { it.name == newConfig.name }) {
        Log.w(TAG, "Config with name '${newConfig.name}' already exists")
        return false
      }
      
      if (index != -1) {
        configs[index] = newConfig
        saveConfigs(configs)

        // 如果名称发生了改变，需要同时更新各游戏最近应用的配置名称
        if (oldName != newConfig.name) {
          replaceLastAppliedConfigName(oldName, newConfig.name)
          if (getAppliedConfigName() == oldName) {
            preferencesManager.preferences?.edit()?.putString(APPLIED_CONFIG_KEY, newConfig.name)?.apply()
          }
        }

        Log.d(TAG, "Updated config: $oldName -> ${newConfig.name}")
        true
      } else {
        Log.w(TAG, "Config '$oldName' not found for update")
        false
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error updating config", e)
      false
    }
  }

  /**
   * 绑定配置到包名
   */
  fun bindGameToConfig(configName: String, packageName: String): Boolean {
    return try {
      val configs = getAllConfigs().toMutableList()
      val index = configs.indexOfFirst { it.name == configName }
      
      if (index != -1) {
        // The profile is looked up before the package is checked. A missing profile therefore logs
        // "not found" even when the package is also blank.
        val normalizedPackageName = packageName.trim()
        if (normalizedPackageName.isBlank()) {
          Log.w(TAG, "Cannot bind blank package name to config: $configName")
          return false
        }

        val previousPackageName = configs[index].appIntent
        configs[index] = configs[index].copy(appIntent = normalizedPackageName)
        saveConfigs(configs)

        // When the binding moves to another package, the old package's record is dropped only if
        // it named this profile. Records naming other profiles for the old package stay.
        if (previousPackageName.isNotBlank() && previousPackageName != normalizedPackageName) {
          removeLastAppliedConfigForPackageIfMatches(previousPackageName, configName)
        }

        Log.d(TAG, "Bound config '$configName' to package '$normalizedPackageName'")
        true
      } else {
        Log.w(TAG, "Config '$configName' not found for game binding")
        false
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error binding game to config", e)
      false
    }
  }

  /**
   * 清除配置的游戏绑定
   */
  fun clearBoundGame(configName: String): Boolean {
    return try {
      val configs = getAllConfigs().toMutableList()
      val index = configs.indexOfFirst { it.name == configName }
      
      if (index != -1) {
        val previousPackageName = configs[index].appIntent
        // An empty appIntent means unbound. For a profile that was already unbound, the helper
        // call below returns at once because of its blank check.
        configs[index] = configs[index].copy(appIntent = "")
        saveConfigs(configs)
        removeLastAppliedConfigForPackageIfMatches(previousPackageName, configName)
        Log.d(TAG, "Cleared game binding for config: $configName")
        true
      } else {
        Log.w(TAG, "Config '$configName' not found for clearing game binding")
        false
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error clearing game binding", e)
      false
    }
  }

  fun getConfigsForPackage(packageName: String?): List<GMTouchMappingProfile> {
    // Only the argument is trimmed, and matching against the stored appIntent is exact. A null or
    // blank package yields an empty list.
    val resolvedPackageName = packageName?.trim().orEmpty()
    if (resolvedPackageName.isBlank()) {
      return emptyList()
    }

    return getAllConfigs().filter { it.appIntent == resolvedPackageName }
  }

  fun getConfigForPackage(packageName: String?): GMTouchMappingProfile? {
    val resolvedPackageName = packageName?.trim().orEmpty()
    if (resolvedPackageName.isBlank()) {
      return null
    }

    val boundConfigs = getConfigsForPackage(resolvedPackageName)
    if (boundConfigs.isEmpty()) {
      return null
    }

    // Example: "P1" and "P2" are both bound to "com.x", and the map holds "com.x" -> "P2", so "P2"
    // is returned. If the map has no entry, or names a profile no longer bound there, the first
    // bound profile in list order is used.
    val lastAppliedConfigName = getLastAppliedConfigNameForPackage(resolvedPackageName)
    return boundConfigs.firstOrNull { it.name == lastAppliedConfigName }
      ?: boundConfigs.first()
  }

  fun getLastAppliedConfigNameForPackage(packageName: String?): String? {
    val resolvedPackageName = packageName?.trim().orEmpty()
    if (resolvedPackageName.isBlank()) {
      return null
    }

    return getLastAppliedConfigMap()[resolvedPackageName]
  }

  fun setLastAppliedConfigForPackage(packageName: String?, configName: String): Boolean {
    val resolvedPackageName = packageName?.trim().orEmpty()
    if (resolvedPackageName.isBlank()) {
      return false
    }

    val targetConfig = getConfigByName(configName)
    // The record is written only for a profile that is currently bound to this package. This keeps
    // the map from pairing a package with another package's profile.
    if (targetConfig == null || targetConfig.appIntent != resolvedPackageName) {
      Log.w(TAG, "Cannot record last config '$configName' for package '$resolvedPackageName'")
      return false
    }

    val updatedMap = getLastAppliedConfigMap().toMutableMap()
    updatedMap[resolvedPackageName] = configName
    return saveLastAppliedConfigMap(updatedMap)
  }

  /**
   * 删除配置
   */
  fun deleteConfig(configName: String): Boolean {
    return try {
      val configs = getAllConfigs().toMutableList()
      // removeAll drops every entry carrying this name, covering duplicates already present in
      // stored data.
      val removed = configs.removeAll { it.name == configName }
      
      if (removed) {
        saveConfigs(configs)

        // 如果删除的是当前应用的配置，清除应用配置
        if (getAppliedConfigName() == configName) {
          clearAppliedConfig()
        }

        // Every package record that names the deleted profile is removed, whatever the package.
        removeLastAppliedConfigName(configName)

        Log.d(TAG, "Deleted config: $configName")
        true
      } else {
        Log.w(TAG, "Config '$configName' not found for deletion")
        false
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error deleting config", e)
      false
    }
  }

  /**
   * 根据名称获取配置
   */
  fun getConfigByName(name: String): GMTouchMappingProfile? {
    return getAllConfigs().find { it.name == name }
  }

  /**
   * 设置应用配置
   */
  fun setAppliedConfig(configName: String): Boolean {
    val config = getConfigByName(configName)
    return if (config != null) {
      // The global applied name is written first. The per-package record is then updated only for
      // a bound profile, and the Boolean result of that update is ignored.
      preferencesManager.preferences?.edit()?.putString(APPLIED_CONFIG_KEY, configName)?.apply()
      if (config.appIntent.isNotBlank()) {
        setLastAppliedConfigForPackage(config.appIntent, configName)
      }
      Log.d(TAG, "Applied config: $configName")
      true
    } else {
      Log.w(TAG, "Cannot apply non-existent config: $configName")
      false
    }
  }

  /**
   * 获取当前应用的配置名称
   */
  fun getAppliedConfigName(): String? {
    return preferencesManager.preferences?.getString(APPLIED_CONFIG_KEY, null)
  }

  /**
   * 获取当前应用的配置
   */
  fun getAppliedConfig(): GMTouchMappingProfile? {
    val appliedName = getAppliedConfigName()
    return if (appliedName != null) {
      // The stored name may no longer match any profile, in which case getConfigByName yields
      // null.
      getConfigByName(appliedName)
    } else {
      null
    }
  }

  /**
   * 清除应用配置
   */
  fun clearAppliedConfig() {
    preferencesManager.preferences?.edit()?.remove(APPLIED_CONFIG_KEY)?.apply()
    Log.d(TAG, "Cleared applied config")
  }

  /**
   * A missing, blank or undecodable value yields an empty map, so callers always receive a map.
   */
  private fun getLastAppliedConfigMap(): Map<String, String> {
    return try {
      val configMapJson = preferencesManager.preferences?.getString(LAST_APPLIED_CONFIG_BY_GAME_KEY, null)
      if (!configMapJson.isNullOrBlank()) {
        Json.decodeFromString<Map<String, String>>(configMapJson)
      } else {
        emptyMap()
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error loading last applied config map", e)
      emptyMap()
    }
  }

  private fun saveLastAppliedConfigMap(configMap: Map<String, String>): Boolean {
    return try {
      val configMapJson = Json.encodeToString(configMap)
      preferencesManager.preferences?.edit()?.putString(LAST_APPLIED_CONFIG_BY_GAME_KEY, configMapJson)?.apply()
      true
    } catch (e: Exception) {
      Log.e(TAG, "Error saving last applied config map", e)
      false
    }
  }

  private fun replaceLastAppliedConfigName(oldName: String, newName: String) {
    // Keys are kept and only the values are rewritten. Example: {"a":"Old","b":"X"} becomes
    // {"a":"New","b":"X"}.
    val updatedMap = getLastAppliedConfigMap().entries.associate { entry ->
      entry.key to if (entry.value == oldName) newName else entry.value
    }
    saveLastAppliedConfigMap(updatedMap)
  }

  private fun removeLastAppliedConfigName(configName: String) {
    val updatedMap = getLastAppliedConfigMap().filterValues { it != configName }
    saveLastAppliedConfigMap(updatedMap)
  }

  private fun removeLastAppliedConfigForPackageIfMatches(packageName: String, configName: String) {
    // An unbound profile has a blank package name, which never keys a record, so there is nothing
    // to remove.
    if (packageName.isBlank()) {
      return
    }

    val currentMap = getLastAppliedConfigMap()
    if (currentMap[packageName] == configName) {
      saveLastAppliedConfigMap(currentMap - packageName)
    }
  }

  /**
   * 创建默认配置
   */
  fun createDefaultConfig(): GMTouchMappingProfile {
    // The default profile has a fixed name. While it is stored, addConfig rejects any other
    // profile with that same name.
    return GMTouchMappingProfile(
      name = "默认配置",
      appIntent = "",
      mappings = emptyList(),
      showKeyMapping = false
    )
  }

  /**
   * 创建示例配置
   */
  fun createSampleConfig(name: String, appIntent: String): GMTouchMappingProfile {
    // Builds two sample mappings that differ only in their second and fourth arguments.
    // showKeyMapping is left to the model's default value.
    return GMTouchMappingProfile(
      name = name,
      appIntent = appIntent,
      mappings = listOf(
        GMTouchMappingSetting(1, 65L, 100, 200, 50, 80, 0, 0, 0, 0),
        GMTouchMappingSetting(1, 68L, 300, 200, 50, 80, 0, 0, 0, 0)
      )
    )
  }

  /**
   * 检查是否有任何配置
   */
  fun hasConfigs(): Boolean {
    // A missing value seeds a default profile, so this is false only when the stored list decodes
    // to an empty list, such as "[]".
    return getAllConfigs().isNotEmpty()
  }

  /**
   * 获取配置数量
   */
  fun getConfigCount(): Int {
    // This has the same seeding side effect as hasConfigs: the first call on empty storage saves
    // the default profile and returns 1.
    return getAllConfigs().size
  }

}
