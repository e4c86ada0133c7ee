/*
 * Creates ScanConnectViewModel objects for Dagger from a SavedStateHandle provider. create()
 * stores the provider, and get() resolves it and passes the handle to newInstance(). newInstance()
 * can be called directly with a handle already in hand.
 */
package top.cydatec.android.client.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScanConnectViewModel_Factory implements Factory<ScanConnectViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private ScanConnectViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ScanConnectViewModel get() {
    // The handle is fetched from the provider on every call, and a new view model is constructed
    // each time.
    return newInstance(savedStateHandleProvider.get());
  }

  public static ScanConnectViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ScanConnectViewModel_Factory(savedStateHandleProvider);
  }

  public static ScanConnectViewModel newInstance(SavedStateHandle savedStateHandle) {
    return new ScanConnectViewModel(savedStateHandle);
  }
}
