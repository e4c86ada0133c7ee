/*
 * Wraps KeyModule's constant true in a Dagger Factory of Boolean. GamepadSettingsViewModel's
 * key-set entry is then served by one shared, lazily built factory.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class GamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true into a Boolean.
    return provide();
  }

  public static GamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GamepadSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GamepadSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
