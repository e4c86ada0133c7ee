/*
 * Dagger factory that builds a HomeViewModel from a ProductRepository provider.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.ProductRepository;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<ProductRepository> repositoryProvider;

  private HomeViewModel_Factory(Provider<ProductRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Asks the provider for a repository on every call, and each call builds a new view model.
    return newInstance(repositoryProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<ProductRepository> repositoryProvider) {
    return new HomeViewModel_Factory(repositoryProvider);
  }

  /**
   * Builds the view model directly from a repository, with no provider involved.
   */
  public static HomeViewModel newInstance(ProductRepository repository) {
    return new HomeViewModel(repository);
  }
}
