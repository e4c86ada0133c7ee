/*
 * Declares the method a component calls to inject a ConfigListService.
 */
package top.cydatec.android.client.ui.service;

public interface ConfigListService_GeneratedInjector {
  void injectConfigListService(ConfigListService configListService);
}
