/*
 * Creates GMacroProfileRepository objects for Dagger from a no-argument constructor. Each get
 * returns a new repository, while create always hands back the same factory.
 */
package top.cydatec.android.client.data.repositories;

import dagger.internal.Factory;

public final class GMacroProfileRepository_Factory implements Factory<GMacroProfileRepository> {
  @Override
  public GMacroProfileRepository get() {
    return newInstance();
  }

  public static GMacroProfileRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GMacroProfileRepository newInstance() {
    return new GMacroProfileRepository();
  }

  private static final class InstanceHolder {
    /**
     * Initialised when InstanceHolder is first touched, which only create does.
     */
    static final GMacroProfileRepository_Factory INSTANCE = new GMacroProfileRepository_Factory();
  }
}
