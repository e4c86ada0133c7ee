/*
 * Stores the class-name string that keys JoyMiGamepadSettingsViewModel's lazy entry in Hilt's
 * key-set map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class JoyMiGamepadSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.JoyMiGamepadSettingsViewModel";

  static JoyMiGamepadSettingsViewModel keepFieldType;
}
