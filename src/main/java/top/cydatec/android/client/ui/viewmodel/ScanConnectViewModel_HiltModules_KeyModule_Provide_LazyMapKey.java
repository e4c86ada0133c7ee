package top.cydatec.android.client.ui.viewmodel;

public final class ScanConnectViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay equal to the keyed view model's fully qualified name.
   */
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.ScanConnectViewModel";

  static ScanConnectViewModel keepFieldType;
}
