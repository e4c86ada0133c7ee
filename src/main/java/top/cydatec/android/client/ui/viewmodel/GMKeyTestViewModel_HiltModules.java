/*
 * Registers GMKeyTestViewModel with Hilt's view model map. BindsModule enters the instance under
 * its class key, and KeyModule adds that same class key to the key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GMKeyTestViewModel_HiltModules {
  private GMKeyTestViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(GMKeyTestViewModel.class)
    public abstract ViewModel binds(GMKeyTestViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(GMKeyTestViewModel.class)
    public static boolean provide() {
      // Always true; the set relies only on the key being present.
      return true;
    }
  }
}
