/*
 * Exposes KeyModule's constant true through a Dagger Factory of Boolean. A single lazily created
 * instance answers every request for GamepadProfileViewModel's key-set entry.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class GamepadProfileViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true into a Boolean.
    return provide();
  }

  public static GamepadProfileViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GamepadProfileViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GamepadProfileViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GamepadProfileViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
