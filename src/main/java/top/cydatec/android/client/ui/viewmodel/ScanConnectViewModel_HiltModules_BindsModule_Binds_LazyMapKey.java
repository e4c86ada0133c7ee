package top.cydatec.android.client.ui.viewmodel;

public final class ScanConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.ScanConnectViewModel";

  // This is unused but here to force java compilation error if ScanConnectViewModel is renamed.
  @SuppressWarnings("unused")
  static ScanConnectViewModel keepFieldType;
}
