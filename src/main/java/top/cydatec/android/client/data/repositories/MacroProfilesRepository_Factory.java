/*
 * Produces MacroProfilesRepository objects for Dagger with no inputs. A single lazily created
 * factory is shared, and every get constructs a new repository.
 */
package top.cydatec.android.client.data.repositories;

import dagger.internal.Factory;

public final class MacroProfilesRepository_Factory implements Factory<MacroProfilesRepository> {
  @Override
  public MacroProfilesRepository get() {
    return newInstance();
  }

  public static MacroProfilesRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MacroProfilesRepository newInstance() {
    return new MacroProfilesRepository();
  }

  private static final class InstanceHolder {
    /**
     * The holder idiom delays building this instance until create is first called.
     */
    static final MacroProfilesRepository_Factory INSTANCE = new MacroProfilesRepository_Factory();
  }
}
