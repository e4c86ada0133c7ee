/*
 * Adds JoyMiOTAViewModel to Hilt's ViewModel map and to its key set, both keyed lazily by the
 * class name.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class JoyMiOTAViewModel_HiltModules {
  private JoyMiOTAViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the injected JoyMiOTAViewModel in the map as a plain ViewModel.
     */
    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(JoyMiOTAViewModel.class)
    public abstract ViewModel binds(JoyMiOTAViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the presence of this key matters; the value is always true.
     */
    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(JoyMiOTAViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
