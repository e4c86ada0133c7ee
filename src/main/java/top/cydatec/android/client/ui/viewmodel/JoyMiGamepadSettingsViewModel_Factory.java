/*
 * Builds JoyMiGamepadSettingsViewModel instances from four providers. create() stores the
 * providers, and each get() reads a current value from every provider and passes them to
 * newInstance(), which calls the constructor. The providers stay unchanged for the factory's
 * lifetime, so one factory can produce many ViewModels.
 */
package top.cydatec.android.client.ui.viewmodel;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.GamepadProfileRepository;
import top.cydatec.android.client.data.repositories.ProductRepository;

public final class JoyMiGamepadSettingsViewModel_Factory implements Factory<JoyMiGamepadSettingsViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<GamepadProfileRepository> profileRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private JoyMiGamepadSettingsViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<GamepadProfileRepository> profileRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.applicationProvider = applicationProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public JoyMiGamepadSettingsViewModel get() {
    // Providers are queried in constructor-argument order on every call, so each call constructs a
    // new ViewModel. Whether the repositories are shared depends on the providers.
    return newInstance(applicationProvider.get(), productRepositoryProvider.get(), profileRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to make a factory. It stores the providers
   * without calling them.
   */
  public static JoyMiGamepadSettingsViewModel_Factory create(
      Provider<Application> applicationProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<GamepadProfileRepository> profileRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new JoyMiGamepadSettingsViewModel_Factory(applicationProvider, productRepositoryProvider, profileRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * Builds the ViewModel directly from ready values and bypasses the providers; get() routes
   * through here.
   */
  public static JoyMiGamepadSettingsViewModel newInstance(Application application,
      ProductRepository productRepository, GamepadProfileRepository profileRepository,
      SavedStateHandle savedStateHandle) {
    return new JoyMiGamepadSettingsViewModel(application, productRepository, profileRepository, savedStateHandle);
  }
}
