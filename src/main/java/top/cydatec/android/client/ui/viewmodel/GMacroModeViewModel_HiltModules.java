/*
 * Registers GMacroModeViewModel with Hilt's view model map. BindsModule maps the instance by class
 * key, and KeyModule places that same class key into the key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GMacroModeViewModel_HiltModules {
  private GMacroModeViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(GMacroModeViewModel.class)
    public abstract ViewModel binds(GMacroModeViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(GMacroModeViewModel.class)
    public static boolean provide() {
      // Always true; only the key's presence in the set is used.
      return true;
    }
  }
}
