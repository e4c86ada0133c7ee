/*
 * Holds the class-name string Dagger uses as HomeViewModel's lazy map key.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.HomeViewModel";

  static HomeViewModel keepFieldType;
}
