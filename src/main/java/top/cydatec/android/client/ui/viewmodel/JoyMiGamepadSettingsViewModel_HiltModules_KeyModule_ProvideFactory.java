/*
 * Supplies the key-set flag for JoyMiGamepadSettingsViewModel by delegating to the module's
 * provide(), which returns true.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class JoyMiGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static JoyMiGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same instance, built once when the holder class is first initialized.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return JoyMiGamepadSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final JoyMiGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new JoyMiGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
