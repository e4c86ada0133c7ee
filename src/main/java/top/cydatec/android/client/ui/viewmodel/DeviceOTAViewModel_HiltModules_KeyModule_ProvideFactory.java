/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean. The key-set entry for
 * DeviceOTAViewModel can then be supplied by one shared factory.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class DeviceOTAViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive result into a Boolean.
    return provide();
  }

  public static DeviceOTAViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DeviceOTAViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DeviceOTAViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeviceOTAViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
