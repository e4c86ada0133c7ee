/*
 * Holds the view model class name that keys its binding in the view model map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class GMacroModeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.GMacroModeViewModel";

  static GMacroModeViewModel keepFieldType;
}
