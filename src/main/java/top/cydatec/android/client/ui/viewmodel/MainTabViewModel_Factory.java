/*
 * Creates MainTabViewModel objects for Dagger from a Context and a SavedStateHandle, each held as
 * a provider. create() captures both providers. get() resolves them and forwards to newInstance(),
 * whose argument order matches the MainTabViewModel constructor.
 */
package top.cydatec.android.client.ui.viewmodel;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainTabViewModel_Factory implements Factory<MainTabViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private MainTabViewModel_Factory(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public MainTabViewModel get() {
    // Both providers are queried on every call, so each new view model gets whatever Context and
    // SavedStateHandle they supply at that moment, and no view model is reused.
    return newInstance(contextProvider.get(), savedStateHandleProvider.get());
  }

  public static MainTabViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new MainTabViewModel_Factory(contextProvider, savedStateHandleProvider);
  }

  public static MainTabViewModel newInstance(Context context, SavedStateHandle savedStateHandle) {
    return new MainTabViewModel(context, savedStateHandle);
  }
}
