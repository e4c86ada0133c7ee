/*
 * Creates ProductListViewModel objects for Dagger. create() holds a ProductRepository provider,
 * and get() resolves it and passes the repository to newInstance(). newInstance() can also be
 * called directly when a repository is already available.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.ProductRepository;

public final class ProductListViewModel_Factory implements Factory<ProductListViewModel> {
  private final Provider<ProductRepository> productRepositoryProvider;

  private ProductListViewModel_Factory(Provider<ProductRepository> productRepositoryProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
  }

  @Override
  public ProductListViewModel get() {
    // The repository is requested from the provider on each call, and a new view model is
    // constructed every time.
    return newInstance(productRepositoryProvider.get());
  }

  public static ProductListViewModel_Factory create(
      Provider<ProductRepository> productRepositoryProvider) {
    return new ProductListViewModel_Factory(productRepositoryProvider);
  }

  public static ProductListViewModel newInstance(ProductRepository productRepository) {
    return new ProductListViewModel(productRepository);
  }
}
