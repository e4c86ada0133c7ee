package top.cydatec.android.client.ui.viewmodel;

public final class RemoteAlbumViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "top.cydatec.android.client.ui.viewmodel.RemoteAlbumViewModel";

  // This is unused but here to force java compilation error if RemoteAlbumViewModel is renamed.
  @SuppressWarnings("unused")
  static RemoteAlbumViewModel keepFieldType;
}
