/*
 * Creates GMKeyTestViewModel for Dagger from a single GMacroProfileRepository provider stored in
 * the factory. Each get call takes a repository from that provider and passes it to newInstance,
 * which calls the constructor.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.GMacroProfileRepository;

public final class GMKeyTestViewModel_Factory implements Factory<GMKeyTestViewModel> {
  private final Provider<GMacroProfileRepository> repositoryProvider;

  private GMKeyTestViewModel_Factory(Provider<GMacroProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GMKeyTestViewModel get() {
    // The repository is looked up again on every call; its sharing depends on the provider's
    // scope.
    return newInstance(repositoryProvider.get());
  }

  public static GMKeyTestViewModel_Factory create(
      Provider<GMacroProfileRepository> repositoryProvider) {
    return new GMKeyTestViewModel_Factory(repositoryProvider);
  }

  public static GMKeyTestViewModel newInstance(GMacroProfileRepository repository) {
    return new GMKeyTestViewModel(repository);
  }
}
