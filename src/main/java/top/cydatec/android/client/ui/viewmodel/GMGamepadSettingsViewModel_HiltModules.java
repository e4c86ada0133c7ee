/*
 * Registers GMGamepadSettingsViewModel with Hilt's view model map. BindsModule supplies the
 * instance under its class key, and KeyModule records that class key in the separate key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GMGamepadSettingsViewModel_HiltModules {
  private GMGamepadSettingsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(GMGamepadSettingsViewModel.class)
    public abstract ViewModel binds(GMGamepadSettingsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(GMGamepadSettingsViewModel.class)
    public static boolean provide() {
      // The returned value is constant; the set only needs the key to be present.
      return true;
    }
  }
}
