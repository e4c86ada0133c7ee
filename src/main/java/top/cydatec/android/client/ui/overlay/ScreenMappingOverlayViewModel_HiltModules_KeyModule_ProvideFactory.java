/*
 * Supplies the Boolean key-set entry for ScreenMappingOverlayViewModel by delegating to
 * KeyModule.provide, which always yields true. One shared factory instance is reused.
 */
package top.cydatec.android.client.ui.overlay;

import dagger.internal.Factory;

public final class ScreenMappingOverlayViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive result is autoboxed to match the Factory's Boolean type.
    return provide();
  }

  public static ScreenMappingOverlayViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScreenMappingOverlayViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ScreenMappingOverlayViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScreenMappingOverlayViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
