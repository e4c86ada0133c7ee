/*
 * Supplies the key-set flag for JoyMiOTAViewModel by delegating to the module's provide(), which
 * returns true.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class JoyMiOTAViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static JoyMiOTAViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the single instance, which is built once when the holder class initializes.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return JoyMiOTAViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final JoyMiOTAViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new JoyMiOTAViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
