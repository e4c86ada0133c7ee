/*
 * Fills the repository field of a ScreenMappingOverlayService. injectMembers fetches a
 * GMacroProfileRepository from the provider and delegates to the static injectRepository setter.
 */
package top.cydatec.android.client.ui.overlay;

import dagger.MembersInjector;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.GMacroProfileRepository;

public final class ScreenMappingOverlayService_MembersInjector implements MembersInjector<ScreenMappingOverlayService> {
  /**
   * Queried once per injectMembers call, so each injected service asks the binding for a
   * repository.
   */
  private final Provider<GMacroProfileRepository> repositoryProvider;

  private ScreenMappingOverlayService_MembersInjector(
      Provider<GMacroProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(ScreenMappingOverlayService instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static MembersInjector<ScreenMappingOverlayService> create(
      Provider<GMacroProfileRepository> repositoryProvider) {
    return new ScreenMappingOverlayService_MembersInjector(repositoryProvider);
  }

  /**
   * Assigns the field directly, so the field must not be private. It can also be called on its own
   * to set a specific repository.
   */
  public static void injectRepository(ScreenMappingOverlayService instance,
      GMacroProfileRepository repository) {
    instance.repository = repository;
  }
}
