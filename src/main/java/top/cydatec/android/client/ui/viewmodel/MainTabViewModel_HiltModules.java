/*
 * Registers MainTabViewModel with Hilt via two Dagger modules. BindsModule contributes the
 * injected instance as a ViewModel under its class key. KeyModule contributes the same key to a
 * boolean key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MainTabViewModel_HiltModules {
  private MainTabViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(MainTabViewModel.class)
    public abstract ViewModel binds(MainTabViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(MainTabViewModel.class)
    public static boolean provide() {
      // The value carries no meaning beyond marking the key as present.
      return true;
    }
  }
}
