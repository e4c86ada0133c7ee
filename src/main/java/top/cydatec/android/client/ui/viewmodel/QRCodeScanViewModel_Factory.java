/*
 * Creates QRCodeScanViewModel objects for Dagger. The view model takes no dependencies, so
 * create() returns a single lazily built factory.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class QRCodeScanViewModel_Factory implements Factory<QRCodeScanViewModel> {
  @Override
  public QRCodeScanViewModel get() {
    // Only the factory is shared, and each get() still constructs a new view model.
    return newInstance();
  }

  public static QRCodeScanViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QRCodeScanViewModel newInstance() {
    return new QRCodeScanViewModel();
  }

  private static final class InstanceHolder {
    static final QRCodeScanViewModel_Factory INSTANCE = new QRCodeScanViewModel_Factory();
  }
}
