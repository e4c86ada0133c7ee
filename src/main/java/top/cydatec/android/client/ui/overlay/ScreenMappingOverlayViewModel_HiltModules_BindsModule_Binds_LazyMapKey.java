/*
 * Holds the view model's fully qualified class name, used as the lazy key for the Binds map entry.
 */
package top.cydatec.android.client.ui.overlay;

public final class ScreenMappingOverlayViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ScreenMappingOverlayViewModel keepFieldType;

  public static String lazyClassKeyName = "top.cydatec.android.client.ui.overlay.ScreenMappingOverlayViewModel";
}
