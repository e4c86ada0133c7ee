/*
 * Builds a ProductRepository for Dagger from an Android Context obtained through the injected
 * provider. A new repository is made on each get.
 */
package top.cydatec.android.client.data.repositories;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProductRepository_Factory implements Factory<ProductRepository> {
  /**
   * The binding behind this provider decides which Context the repository receives.
   */
  private final Provider<Context> contextProvider;

  private ProductRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProductRepository get() {
    // The context is looked up at call time, not when the factory is created.
    return newInstance(contextProvider.get());
  }

  public static ProductRepository_Factory create(Provider<Context> contextProvider) {
    return new ProductRepository_Factory(contextProvider);
  }

  public static ProductRepository newInstance(Context context) {
    return new ProductRepository(context);
  }
}
