/*
 * Registers GamepadProfileViewModel with Hilt's view model map. BindsModule contributes the
 * instance under its class key, and KeyModule adds the matching class key to the key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GamepadProfileViewModel_HiltModules {
  private GamepadProfileViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(GamepadProfileViewModel.class)
    public abstract ViewModel binds(GamepadProfileViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(GamepadProfileViewModel.class)
    public static boolean provide() {
      // The value is constant; the key set only needs the key to exist.
      return true;
    }
  }
}
