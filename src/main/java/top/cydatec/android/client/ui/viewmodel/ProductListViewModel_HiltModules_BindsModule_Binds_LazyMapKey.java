package top.cydatec.android.client.ui.viewmodel;

public final class ProductListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.ProductListViewModel";

  // This is unused but here to force java compilation error if ProductListViewModel is renamed.
  @SuppressWarnings("unused")
  static ProductListViewModel keepFieldType;
}
