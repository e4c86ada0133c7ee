/*
 * Creates GMacroModeViewModel for Dagger from one stored GMacroProfileRepository provider. Each
 * get call pulls a repository from that provider and passes it to newInstance, which invokes the
 * constructor.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.GMacroProfileRepository;

public final class GMacroModeViewModel_Factory implements Factory<GMacroModeViewModel> {
  private final Provider<GMacroProfileRepository> repositoryProvider;

  private GMacroModeViewModel_Factory(Provider<GMacroProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GMacroModeViewModel get() {
    // A repository is requested on every call; whether it is shared depends on the provider's
    // scope.
    return newInstance(repositoryProvider.get());
  }

  public static GMacroModeViewModel_Factory create(
      Provider<GMacroProfileRepository> repositoryProvider) {
    return new GMacroModeViewModel_Factory(repositoryProvider);
  }

  public static GMacroModeViewModel newInstance(GMacroProfileRepository repository) {
    return new GMacroModeViewModel(repository);
  }
}
