/*
 * Registers ScreenMappingOverlayViewModel with Hilt's view-model machinery. BindsModule puts the
 * view model into the ViewModel map under its class key, and KeyModule adds that same key to the
 * key set.
 */
package top.cydatec.android.client.ui.overlay;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ScreenMappingOverlayViewModel_HiltModules {
  private ScreenMappingOverlayViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the concrete view model as a ViewModel entry, keyed lazily by its class.
     */
    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(ScreenMappingOverlayViewModel.class)
    public abstract ViewModel binds(ScreenMappingOverlayViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; only the key's presence in the set matters.
     */
    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(ScreenMappingOverlayViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
