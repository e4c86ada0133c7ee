/*
 * Supplies a MacroProfileDao to Dagger. Each get call takes an AppDatabase from the provider and
 * hands it to the module's provideMacroProfileDao method.
 */
package top.cydatec.android.client.data.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.MacroProfileDao;

public final class DatabaseModule_ProvideMacroProfileDaoFactory implements Factory<MacroProfileDao> {
  private final Provider<AppDatabase> databaseProvider;

  private DatabaseModule_ProvideMacroProfileDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MacroProfileDao get() {
    // The database is requested from the provider on each call rather than cached in this factory.
    return provideMacroProfileDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideMacroProfileDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideMacroProfileDaoFactory(databaseProvider);
  }

  public static MacroProfileDao provideMacroProfileDao(AppDatabase database) {
    // A null from the module method fails here with a NullPointerException, so callers never
    // receive a null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMacroProfileDao(database));
  }
}
