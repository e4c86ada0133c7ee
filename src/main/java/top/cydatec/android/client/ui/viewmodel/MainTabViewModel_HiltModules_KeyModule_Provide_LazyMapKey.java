package top.cydatec.android.client.ui.viewmodel;

public final class MainTabViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.MainTabViewModel";

  // This is unused but here to force java compilation error if MainTabViewModel is renamed.
  @SuppressWarnings("unused")
  static MainTabViewModel keepFieldType;
}
