/*
 * Keeps the view model's class name as the lazy map key for the KeyModule entry.
 */
package top.cydatec.android.client.ui.overlay;

public final class ScreenMappingOverlayViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ScreenMappingOverlayViewModel keepFieldType;

  public static String lazyClassKeyName = "top.cydatec.android.client.ui.overlay.ScreenMappingOverlayViewModel";
}
