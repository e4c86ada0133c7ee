/*
 * Stores the class-name string that keys MTDGamepadSettingsViewModel's lazy entry in Hilt's
 * ViewModel map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class MTDGamepadSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel";

  static MTDGamepadSettingsViewModel keepFieldType;
}
