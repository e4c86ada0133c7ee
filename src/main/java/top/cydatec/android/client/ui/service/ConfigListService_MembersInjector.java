/*
 * Sets the repository field of a ConfigListService. injectMembers takes a GMacroProfileRepository
 * from the provider and passes it to the static injectRepository method.
 */
package top.cydatec.android.client.ui.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.GMacroProfileRepository;

public final class ConfigListService_MembersInjector implements MembersInjector<ConfigListService> {
  /**
   * A new lookup is made on each injectMembers call.
   */
  private final Provider<GMacroProfileRepository> repositoryProvider;

  private ConfigListService_MembersInjector(
      Provider<GMacroProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(ConfigListService instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static MembersInjector<ConfigListService> create(
      Provider<GMacroProfileRepository> repositoryProvider) {
    return new ConfigListService_MembersInjector(repositoryProvider);
  }

  /**
   * Writes the field directly, which requires it to be non-private. It can also be called on its
   * own with a chosen repository.
   */
  public static void injectRepository(ConfigListService instance,
      GMacroProfileRepository repository) {
    instance.repository = repository;
  }
}
