package top.cydatec.android.client.ui.viewmodel;

public final class MTDMacroViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel";

  // This is unused but here to force java compilation error if MTDMacroViewModel is renamed.
  @SuppressWarnings("unused")
  static MTDMacroViewModel keepFieldType;
}
