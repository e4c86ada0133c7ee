package top.cydatec.android.client.ui.viewmodel;

public final class QRCodeScanViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel";

  // This is unused but here to force java compilation error if QRCodeScanViewModel is renamed.
  @SuppressWarnings("unused")
  static QRCodeScanViewModel keepFieldType;
}
