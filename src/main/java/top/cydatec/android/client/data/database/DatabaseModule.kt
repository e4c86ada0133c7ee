/*
 * Hilt module in the singleton component that builds one Room database for the app and hands out
 * its two DAOs from it.
 */
package top.cydatec.android.client.data.database

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import top.cydatec.android.client.data.dao.GamepadProfileDao
import top.cydatec.android.client.data.dao.MacroProfileDao

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * One instance per app; the database file is app_database, and the two registered migrations
     * let databases at version 1 or 2 be upgraded.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "app_database")
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3)
            .build()

    /**
     * Not scoped, so each injection asks the shared database for its DAO.
     */
    @Provides
    fun provideMacroProfileDao(database: AppDatabase): MacroProfileDao = database.macroProfileDao()

    @Provides
    fun provideGamepadProfileDao(database: AppDatabase): GamepadProfileDao = database.gamepadProfileDao()
}
