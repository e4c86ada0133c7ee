/*
 * Builds BleDeviceRepository objects for Dagger without dependencies. One shared factory serves
 * every caller, and each get call creates a fresh repository.
 */
package top.cydatec.android.client.data.repositories;

import dagger.internal.Factory;

public final class BleDeviceRepository_Factory implements Factory<BleDeviceRepository> {
  @Override
  public BleDeviceRepository get() {
    return newInstance();
  }

  public static BleDeviceRepository_Factory create() {
    // The holder class is loaded on first use, so the shared factory is created lazily.
    return InstanceHolder.INSTANCE;
  }

  public static BleDeviceRepository newInstance() {
    return new BleDeviceRepository();
  }

  private static final class InstanceHolder {
    static final BleDeviceRepository_Factory INSTANCE = new BleDeviceRepository_Factory();
  }
}
