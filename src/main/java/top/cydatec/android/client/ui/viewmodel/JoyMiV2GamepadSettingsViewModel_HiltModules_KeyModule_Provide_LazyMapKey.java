/*
 * Stores the class-name string that keys JoyMiV2GamepadSettingsViewModel's lazy entry in Hilt's
 * key-set map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class JoyMiV2GamepadSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel";

  static JoyMiV2GamepadSettingsViewModel keepFieldType;
}
