/*
 * Wraps KeyModule's constant true in a Dagger Factory of Boolean. One lazily created instance
 * serves every request for GMGamepadSettingsViewModel's key-set entry.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class GMGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true into a Boolean.
    return provide();
  }

  public static GMGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GMGamepadSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GMGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GMGamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
