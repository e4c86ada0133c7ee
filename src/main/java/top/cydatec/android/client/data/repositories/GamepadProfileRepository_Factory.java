/*
 * Creates a GamepadProfileRepository for Dagger. It draws a GamepadProfileDao from its provider
 * and passes it to the repository constructor.
 */
package top.cydatec.android.client.data.repositories;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.GamepadProfileDao;

public final class GamepadProfileRepository_Factory implements Factory<GamepadProfileRepository> {
  private final Provider<GamepadProfileDao> gamepadProfileDaoProvider;

  private GamepadProfileRepository_Factory(Provider<GamepadProfileDao> gamepadProfileDaoProvider) {
    this.gamepadProfileDaoProvider = gamepadProfileDaoProvider;
  }

  @Override
  public GamepadProfileRepository get() {
    // The DAO is fetched anew on each get, so each repository gets whatever the DAO binding
    // supplies at that moment.
    return newInstance(gamepadProfileDaoProvider.get());
  }

  public static GamepadProfileRepository_Factory create(
      Provider<GamepadProfileDao> gamepadProfileDaoProvider) {
    return new GamepadProfileRepository_Factory(gamepadProfileDaoProvider);
  }

  /**
   * Builds a repository from a DAO already in hand, without going through a provider.
   */
  public static GamepadProfileRepository newInstance(GamepadProfileDao gamepadProfileDao) {
    return new GamepadProfileRepository(gamepadProfileDao);
  }
}
