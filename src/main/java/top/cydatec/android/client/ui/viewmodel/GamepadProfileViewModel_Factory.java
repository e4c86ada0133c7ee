/*
 * Builds GamepadProfileViewModel for Dagger from two stored providers, the Android Application and
 * a GamepadProfileRepository. create wraps the providers in a new factory. Each get call reads
 * both providers and passes the values, application first, to newInstance, which calls the
 * constructor.
 */
package top.cydatec.android.client.ui.viewmodel;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.repositories.GamepadProfileRepository;

public final class GamepadProfileViewModel_Factory implements Factory<GamepadProfileViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<GamepadProfileRepository> repositoryProvider;

  private GamepadProfileViewModel_Factory(Provider<Application> applicationProvider,
      Provider<GamepadProfileRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GamepadProfileViewModel get() {
    // Both providers are queried on every call, so the factory itself caches nothing.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static GamepadProfileViewModel_Factory create(
      Provider<Application> applicationProvider,
      Provider<GamepadProfileRepository> repositoryProvider) {
    // Returns a fresh factory per call; no shared instance is kept.
    return new GamepadProfileViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static GamepadProfileViewModel newInstance(Application application,
      GamepadProfileRepository repository) {
    return new GamepadProfileViewModel(application, repository);
  }
}
