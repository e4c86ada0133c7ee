/*
 * Dagger factory that returns the Boolean from ScanConnectViewModel_HiltModules.KeyModule; create
 * always hands out one shared, stateless instance.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class ScanConnectViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScanConnectViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScanConnectViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE lazily, the first time create is called.
   */
  private static final class InstanceHolder {
    static final ScanConnectViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScanConnectViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
