/*
 * Creates MacroProfilesViewModel objects for Dagger. create() keeps a MacroProfileDao provider,
 * and get() resolves it and passes the DAO to newInstance(). Callers that already hold a DAO can
 * call newInstance() directly.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.MacroProfileDao;

public final class MacroProfilesViewModel_Factory implements Factory<MacroProfilesViewModel> {
  private final Provider<MacroProfileDao> macroProfileDaoProvider;

  private MacroProfilesViewModel_Factory(Provider<MacroProfileDao> macroProfileDaoProvider) {
    this.macroProfileDaoProvider = macroProfileDaoProvider;
  }

  @Override
  public MacroProfilesViewModel get() {
    // Each call builds a new view model and asks the provider again for the DAO, so nothing is
    // reused between calls.
    return newInstance(macroProfileDaoProvider.get());
  }

  public static MacroProfilesViewModel_Factory create(
      Provider<MacroProfileDao> macroProfileDaoProvider) {
    return new MacroProfilesViewModel_Factory(macroProfileDaoProvider);
  }

  public static MacroProfilesViewModel newInstance(MacroProfileDao macroProfileDao) {
    return new MacroProfilesViewModel(macroProfileDao);
  }
}
