/*
 * Turns KeyModule's constant true into a Dagger Factory of Boolean. GMKeyTestViewModel's key-set
 * entry is then served by one shared, lazily built factory.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class GMKeyTestViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive result into a Boolean.
    return provide();
  }

  public static GMKeyTestViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GMKeyTestViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GMKeyTestViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GMKeyTestViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
