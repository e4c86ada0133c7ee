/*
 * Declares the method a component calls to inject a ScreenMappingOverlayService.
 */
package top.cydatec.android.client.ui.overlay;

public interface ScreenMappingOverlayService_GeneratedInjector {
  void injectScreenMappingOverlayService(ScreenMappingOverlayService screenMappingOverlayService);
}
