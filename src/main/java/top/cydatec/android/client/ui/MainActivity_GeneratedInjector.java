/*
 * Declares the method a component calls to inject dependencies into a MainActivity.
 */
package top.cydatec.android.client.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
