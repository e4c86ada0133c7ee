/*
 * Registers DeviceOTAViewModel with Hilt's view model map. BindsModule enters the instance under
 * its class key, and KeyModule adds that same class key to the map's key set.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DeviceOTAViewModel_HiltModules {
  private DeviceOTAViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model to ViewModel, keyed by its class.
     */
    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(DeviceOTAViewModel.class)
    public abstract ViewModel binds(DeviceOTAViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(DeviceOTAViewModel.class)
    public static boolean provide() {
      // Always true; only the presence of the key in the set matters.
      return true;
    }
  }
}
