/*
 * Constructs ScreenMappingOverlayViewModel instances for Dagger with no dependencies. Each get
 * returns a new view model through one shared, lazily created factory.
 */
package top.cydatec.android.client.ui.overlay;

import dagger.internal.Factory;

public final class ScreenMappingOverlayViewModel_Factory implements Factory<ScreenMappingOverlayViewModel> {
  @Override
  public ScreenMappingOverlayViewModel get() {
    return newInstance();
  }

  public static ScreenMappingOverlayViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Lets code outside Dagger create a view model the same way get does.
   */
  public static ScreenMappingOverlayViewModel newInstance() {
    return new ScreenMappingOverlayViewModel();
  }

  private static final class InstanceHolder {
    static final ScreenMappingOverlayViewModel_Factory INSTANCE = new ScreenMappingOverlayViewModel_Factory();
  }
}
