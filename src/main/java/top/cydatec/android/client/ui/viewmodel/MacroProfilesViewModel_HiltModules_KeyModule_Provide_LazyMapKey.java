package top.cydatec.android.client.ui.viewmodel;

public final class MacroProfilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel";

  // This is unused but here to force java compilation error if MacroProfilesViewModel is renamed.
  @SuppressWarnings("unused")
  static MacroProfilesViewModel keepFieldType;
}
