/*
 * Adds JoyMiGamepadSettingsViewModel to Hilt's ViewModel map and to its key set, both keyed lazily
 * by the class name.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class JoyMiGamepadSettingsViewModel_HiltModules {
  private JoyMiGamepadSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Lets the map hand out the injected ViewModel as a plain ViewModel.
     */
    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(JoyMiGamepadSettingsViewModel.class)
    public abstract ViewModel binds(JoyMiGamepadSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the presence of this key matters; the value is fixed at true.
     */
    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(JoyMiGamepadSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
