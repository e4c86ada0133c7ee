/*
 * Creates RemoteAlbumViewModel objects for Dagger from a Context provider and a SavedStateHandle
 * provider. create() stores both providers. get() resolves them and calls newInstance(), whose
 * parameter order mirrors the RemoteAlbumViewModel constructor.
 */
package top.cydatec.android.client.ui.viewmodel;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteAlbumViewModel_Factory implements Factory<RemoteAlbumViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private RemoteAlbumViewModel_Factory(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public RemoteAlbumViewModel get() {
    // Both providers are read on each call, so every new view model is built from the values they
    // supply right then, and this factory keeps no instance between calls.
    return newInstance(contextProvider.get(), savedStateHandleProvider.get());
  }

  public static RemoteAlbumViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new RemoteAlbumViewModel_Factory(contextProvider, savedStateHandleProvider);
  }

  public static RemoteAlbumViewModel newInstance(Context context,
      SavedStateHandle savedStateHandle) {
    return new RemoteAlbumViewModel(context, savedStateHandle);
  }
}
