/*
 * Creates JoyMiOTAViewModel, which takes no dependencies: get() calls newInstance(), and create()
 * returns one shared factory.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class JoyMiOTAViewModel_Factory implements Factory<JoyMiOTAViewModel> {
  @Override
  public JoyMiOTAViewModel get() {
    return newInstance();
  }

  public static JoyMiOTAViewModel_Factory create() {
    // The holder class is initialized on first use, so this call returns the same instance every
    // time.
    return InstanceHolder.INSTANCE;
  }

  public static JoyMiOTAViewModel newInstance() {
    return new JoyMiOTAViewModel();
  }

  private static final class InstanceHolder {
    static final JoyMiOTAViewModel_Factory INSTANCE = new JoyMiOTAViewModel_Factory();
  }
}
