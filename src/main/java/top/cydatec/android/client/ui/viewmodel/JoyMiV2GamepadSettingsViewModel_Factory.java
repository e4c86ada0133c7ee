/*
 * Builds JoyMiV2GamepadSettingsViewModel from five providers: the application, a macro profile
 * DAO, the product and gamepad profile repositories, and a SavedStateHandle. create() stores the
 * providers, and get() reads one value from each and hands them to newInstance(), which calls the
 * constructor. The factory keeps no other state, so each get() call builds a separate ViewModel.
 */
package top.cydatec.android.client.ui.viewmodel;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.MacroProfileDao;
import top.cydatec.android.client.data.repositories.GamepadProfileRepository;
import top.cydatec.android.client.data.repositories.ProductRepository;

public final class JoyMiV2GamepadSettingsViewModel_Factory implements Factory<JoyMiV2GamepadSettingsViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<MacroProfileDao> macroProfileDaoProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<GamepadProfileRepository> profileRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Holds the providers unchanged; none is read here.
   */
  private JoyMiV2GamepadSettingsViewModel_Factory(Provider<Application> applicationProvider,
      Provider<MacroProfileDao> macroProfileDaoProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<GamepadProfileRepository> profileRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.applicationProvider = applicationProvider;
    this.macroProfileDaoProvider = macroProfileDaoProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public JoyMiV2GamepadSettingsViewModel get() {
    // Arguments are fetched in the constructor's parameter order, so any reordering of
    // newInstance's parameters must be matched in this call.
    return newInstance(applicationProvider.get(), macroProfileDaoProvider.get(), productRepositoryProvider.get(), profileRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * This is the only entry point because the constructor is private. No provider is called until
   * get() runs.
   */
  public static JoyMiV2GamepadSettingsViewModel_Factory create(
      Provider<Application> applicationProvider,
      Provider<MacroProfileDao> macroProfileDaoProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<GamepadProfileRepository> profileRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new JoyMiV2GamepadSettingsViewModel_Factory(applicationProvider, macroProfileDaoProvider, productRepositoryProvider, profileRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * Constructs the ViewModel from values already resolved, so callers that hold the dependencies
   * can skip the providers.
   */
  public static JoyMiV2GamepadSettingsViewModel newInstance(Application application,
      MacroProfileDao macroProfileDao, ProductRepository productRepository,
      GamepadProfileRepository profileRepository, SavedStateHandle savedStateHandle) {
    return new JoyMiV2GamepadSettingsViewModel(application, macroProfileDao, productRepository, profileRepository, savedStateHandle);
  }
}
