/*
 * Stores the class-name string that keys KeyTestViewModel's lazy ViewModel-map entry.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class KeyTestViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.KeyTestViewModel";

  static KeyTestViewModel keepFieldType;
}
