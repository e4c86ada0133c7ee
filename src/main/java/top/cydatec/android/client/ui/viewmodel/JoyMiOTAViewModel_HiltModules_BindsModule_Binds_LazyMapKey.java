/*
 * Stores the class-name string that keys JoyMiOTAViewModel's lazy entry in the ViewModel map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class JoyMiOTAViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.JoyMiOTAViewModel";

  static JoyMiOTAViewModel keepFieldType;
}
