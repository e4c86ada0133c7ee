/*
 * Builds GamepadSettingsViewModel for Dagger from two stored providers, a product repository and a
 * macro profile DAO. create wraps the providers in a new factory. Each get call reads both
 * providers and hands the values to newInstance in that order. newInstance passes them straight to
 * the constructor and can also be used with ready objects.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.MacroProfileDao;
import top.cydatec.android.client.data.repositories.ProductRepository;

public final class GamepadSettingsViewModel_Factory implements Factory<GamepadSettingsViewModel> {
  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<MacroProfileDao> macroProfileDaoProvider;

  private GamepadSettingsViewModel_Factory(Provider<ProductRepository> productRepositoryProvider,
      Provider<MacroProfileDao> macroProfileDaoProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
    this.macroProfileDaoProvider = macroProfileDaoProvider;
  }

  @Override
  public GamepadSettingsViewModel get() {
    // The providers are asked again on every call; sharing of the repository or DAO depends on
    // each provider's scope.
    return newInstance(productRepositoryProvider.get(), macroProfileDaoProvider.get());
  }

  public static GamepadSettingsViewModel_Factory create(
      Provider<ProductRepository> productRepositoryProvider,
      Provider<MacroProfileDao> macroProfileDaoProvider) {
    return new GamepadSettingsViewModel_Factory(productRepositoryProvider, macroProfileDaoProvider);
  }

  public static GamepadSettingsViewModel newInstance(ProductRepository productRepository,
      MacroProfileDao macroProfileDao) {
    // The arguments go to the constructor in the same order as they are received.
    return new GamepadSettingsViewModel(productRepository, macroProfileDao);
  }
}
