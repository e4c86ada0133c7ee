/*
 * Builds MTDGamepadSettingsViewModel from a single ProductRepository provider: create() stores the
 * provider, and each get() reads it and passes the repository to newInstance().
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.ProductRepository;

public final class MTDGamepadSettingsViewModel_Factory implements Factory<MTDGamepadSettingsViewModel> {
  private final Provider<ProductRepository> productRepositoryProvider;

  private MTDGamepadSettingsViewModel_Factory(
      Provider<ProductRepository> productRepositoryProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
  }

  @Override
  public MTDGamepadSettingsViewModel get() {
    // Each call reads the provider again and constructs a fresh ViewModel.
    return newInstance(productRepositoryProvider.get());
  }

  public static MTDGamepadSettingsViewModel_Factory create(
      Provider<ProductRepository> productRepositoryProvider) {
    return new MTDGamepadSettingsViewModel_Factory(productRepositoryProvider);
  }

  /**
   * Direct construction for callers that already hold a repository.
   */
  public static MTDGamepadSettingsViewModel newInstance(ProductRepository productRepository) {
    return new MTDGamepadSettingsViewModel(productRepository);
  }
}
