/*
 * Stores the class-name string that keys KeyTestViewModel's lazy key-set entry.
 */
package top.cydatec.android.client.ui.viewmodel;

public final class KeyTestViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.KeyTestViewModel";

  static KeyTestViewModel keepFieldType;
}
