/*
 * Creates MTDMacroViewModel objects for Dagger. create() stores a MacroProfileDao provider, and
 * get() resolves that provider and hands the DAO to newInstance().
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import top.cydatec.android.client.data.dao.MacroProfileDao;

public final class MTDMacroViewModel_Factory implements Factory<MTDMacroViewModel> {
  private final Provider<MacroProfileDao> macroProfileDaoProvider;

  private MTDMacroViewModel_Factory(Provider<MacroProfileDao> macroProfileDaoProvider) {
    this.macroProfileDaoProvider = macroProfileDaoProvider;
  }

  @Override
  public MTDMacroViewModel get() {
    // The provider is asked for the DAO on every call, and a fresh view model is built each time,
    // because this factory caches no instance.
    return newInstance(macroProfileDaoProvider.get());
  }

  public static MTDMacroViewModel_Factory create(
      Provider<MacroProfileDao> macroProfileDaoProvider) {
    return new MTDMacroViewModel_Factory(macroProfileDaoProvider);
  }

  public static MTDMacroViewModel newInstance(MacroProfileDao macroProfileDao) {
    return new MTDMacroViewModel(macroProfileDao);
  }
}
