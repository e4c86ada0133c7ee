package top.cydatec.android.client;

/**
 * Implemented by the SingletonC component to inject the Application.
 */

public interface IINEApp_GeneratedInjector {
  /**
   * SingletonC implements this, so the root component performs injection into the application
   * object.
   */
  void injectIINEApp(IINEApp iineApp);
}
