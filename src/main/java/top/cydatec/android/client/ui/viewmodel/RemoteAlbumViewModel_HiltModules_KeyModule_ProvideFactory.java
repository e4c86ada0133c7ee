/*
 * Dagger factory for RemoteAlbumViewModel's key-set marker. get() and provide() forward to
 * KeyModule.provide(), and create() returns a single shared instance, since no state is kept.
 */
package top.cydatec.android.client.ui.viewmodel;

import dagger.internal.Factory;

public final class RemoteAlbumViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RemoteAlbumViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RemoteAlbumViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM creates INSTANCE on first access to this class, and only once.
   */
  private static final class InstanceHolder {
    static final RemoteAlbumViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RemoteAlbumViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
