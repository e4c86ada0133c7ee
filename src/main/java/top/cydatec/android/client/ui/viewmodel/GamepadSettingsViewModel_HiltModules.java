/*
 * Registers GamepadSettingsViewModel with Hilt's view model map. BindsModule supplies the instance
 * under its class key, and KeyModule records that same class key in the separate key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GamepadSettingsViewModel_HiltModules {
  private GamepadSettingsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(GamepadSettingsViewModel.class)
    public abstract ViewModel binds(GamepadSettingsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(GamepadSettingsViewModel.class)
    public static boolean provide() {
      // Always true; the key set depends only on the key being present.
      return true;
    }
  }
}
