/*
 * Builds GMGamepadSettingsViewModel for Dagger from three providers: a product repository, a macro
 * profile DAO and a macro profile repository. create stores the providers in a new factory. Each
 * get call asks every provider for a value and passes the values to newInstance, which hands them
 * to the constructor in that fixed order. newInstance can also be called directly with objects
 * already in hand.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.MacroProfileDao;
import top.cydatec.android.client.data.repositories.GMacroProfileRepository;
import top.cydatec.android.client.data.repositories.ProductRepository;

public final class GMGamepadSettingsViewModel_Factory implements Factory<GMGamepadSettingsViewModel> {
  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<MacroProfileDao> macroProfileDaoProvider;

  private final Provider<GMacroProfileRepository> gMacroProfileRepositoryProvider;

  private GMGamepadSettingsViewModel_Factory(Provider<ProductRepository> productRepositoryProvider,
      Provider<MacroProfileDao> macroProfileDaoProvider,
      Provider<GMacroProfileRepository> gMacroProfileRepositoryProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
    this.macroProfileDaoProvider = macroProfileDaoProvider;
    this.gMacroProfileRepositoryProvider = gMacroProfileRepositoryProvider;
  }

  @Override
  public GMGamepadSettingsViewModel get() {
    // The providers are queried on every call. Whether the view models share a repository or DAO
    // therefore depends on each provider's scope, not on this factory.
    return newInstance(productRepositoryProvider.get(), macroProfileDaoProvider.get(), gMacroProfileRepositoryProvider.get());
  }

  public static GMGamepadSettingsViewModel_Factory create(
      Provider<ProductRepository> productRepositoryProvider,
      Provider<MacroProfileDao> macroProfileDaoProvider,
      Provider<GMacroProfileRepository> gMacroProfileRepositoryProvider) {
    // Returns a new factory on each call; unlike the no-argument factories, it keeps no shared
    // instance.
    return new GMGamepadSettingsViewModel_Factory(productRepositoryProvider, macroProfileDaoProvider, gMacroProfileRepositoryProvider);
  }

  public static GMGamepadSettingsViewModel newInstance(ProductRepository productRepository,
      MacroProfileDao macroProfileDao, GMacroProfileRepository gMacroProfileRepository) {
    return new GMGamepadSettingsViewModel(productRepository, macroProfileDao, gMacroProfileRepository);
  }
}
