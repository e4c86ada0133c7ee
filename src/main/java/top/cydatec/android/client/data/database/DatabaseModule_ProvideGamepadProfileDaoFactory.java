/*
 * Supplies a GamepadProfileDao to Dagger. It pulls an AppDatabase from the injected provider and
 * passes it to the module's provideGamepadProfileDao method.
 */
package top.cydatec.android.client.data.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.GamepadProfileDao;

public final class DatabaseModule_ProvideGamepadProfileDaoFactory implements Factory<GamepadProfileDao> {
  /**
   * Read on every get call, so the scoping of the AppDatabase binding decides whether DAOs share
   * one database.
   */
  private final Provider<AppDatabase> databaseProvider;

  private DatabaseModule_ProvideGamepadProfileDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public GamepadProfileDao get() {
    return provideGamepadProfileDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideGamepadProfileDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideGamepadProfileDaoFactory(databaseProvider);
  }

  public static GamepadProfileDao provideGamepadProfileDao(AppDatabase database) {
    // If the module method returns null, this throws a NullPointerException instead of passing the
    // null to dependents.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGamepadProfileDao(database));
  }
}
