/*
 * Supplies DeviceOTAViewModel instances through Dagger's Factory interface. The view model takes
 * no dependencies, so one shared factory builds every instance directly.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class DeviceOTAViewModel_Factory implements Factory<DeviceOTAViewModel> {
  @Override
  public DeviceOTAViewModel get() {
    return newInstance();
  }

  public static DeviceOTAViewModel_Factory create() {
    // Returns the single lazily created factory.
    return InstanceHolder.INSTANCE;
  }

  public static DeviceOTAViewModel newInstance() {
    return new DeviceOTAViewModel();
  }

  private static final class InstanceHolder {
    static final DeviceOTAViewModel_Factory INSTANCE = new DeviceOTAViewModel_Factory();
  }
}
