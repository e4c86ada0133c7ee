/*
 * Holds the lazy key string for HomeViewModel's entry in the key-set map.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.HomeViewModel";

  static HomeViewModel keepFieldType;
}
