/*
 * Creates KeyTestViewModel, which takes no dependencies: get() calls newInstance(), and create()
 * returns one shared factory.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class KeyTestViewModel_Factory implements Factory<KeyTestViewModel> {
  @Override
  public KeyTestViewModel get() {
    return newInstance();
  }

  public static KeyTestViewModel_Factory create() {
    // The holder class is initialized on first use, so this call returns the same instance every
    // time.
    return InstanceHolder.INSTANCE;
  }

  public static KeyTestViewModel newInstance() {
    return new KeyTestViewModel();
  }

  private static final class InstanceHolder {
    static final KeyTestViewModel_Factory INSTANCE = new KeyTestViewModel_Factory();
  }
}
