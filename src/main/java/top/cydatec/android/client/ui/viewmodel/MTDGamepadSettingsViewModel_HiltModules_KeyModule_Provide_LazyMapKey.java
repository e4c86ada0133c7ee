/*
 * Stores the class-name string that keys MTDGamepadSettingsViewModel's lazy entry in Hilt's
 * key-set map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class MTDGamepadSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel";

  static MTDGamepadSettingsViewModel keepFieldType;
}
