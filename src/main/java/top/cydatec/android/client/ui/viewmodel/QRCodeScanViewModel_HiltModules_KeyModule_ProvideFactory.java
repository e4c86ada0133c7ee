/*
 * Dagger factory for QRCodeScanViewModel's key-set marker. get() and provide() both return
 * KeyModule.provide(), and create() always returns the same stateless instance.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class QRCodeScanViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QRCodeScanViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QRCodeScanViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder on first access from create(), so INSTANCE is built lazily and
   * exactly once.
   */
  private static final class InstanceHolder {
    static final QRCodeScanViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QRCodeScanViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
