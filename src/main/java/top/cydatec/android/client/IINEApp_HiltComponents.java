/*
 * Declares the injection component tree as Dagger components nested in one holder class.
 * SingletonC is the root, and each child is attached by installing a module whose subcomponents
 * attribute names it. The tree runs from SingletonC to ActivityRetainedC and ServiceC, from
 * ActivityRetainedC to ActivityC and ViewModelC, from ActivityC to FragmentC and ViewC, and from
 * FragmentC to ViewWithFragmentC. A binding installed in a component is visible to every component
 * below it. The Hilt managers reach a child's builder by casting the already-built parent to an
 * entry-point interface it implements, so each parent must exist before its children.
 */
package top.cydatec.android.client;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

import top.cydatec.android.client.data.database.DatabaseModule;
import top.cydatec.android.client.ui.MainActivity_GeneratedInjector;
import top.cydatec.android.client.ui.overlay.ScreenMappingOverlayService_GeneratedInjector;
import top.cydatec.android.client.ui.overlay.ScreenMappingOverlayViewModel_HiltModules;
import top.cydatec.android.client.ui.service.ConfigListService_GeneratedInjector;
import top.cydatec.android.client.ui.viewmodel.DeviceOTAViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.GMGamepadSettingsViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.GMKeyTestViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.GMacroModeViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.GamepadProfileViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.HomeViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.JoyMiGamepadSettingsViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.JoyMiOTAViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.KeyTestViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.MainTabViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.ProductListViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.RemoteAlbumViewModel_HiltModules;
import top.cydatec.android.client.ui.viewmodel.ScanConnectViewModel_HiltModules;

/**
 * The Hilt component hierarchy of the application, rooted at SingletonC.
 */

public final class IINEApp_HiltComponents {
  /**
   * Private so the holder is never instantiated; it only groups the module and component
   * declarations.
   */
  private IINEApp_HiltComponents() {
  }

  /**
   * ActivityRetainedC installs this module, so activity components are built from the retained
   * component and not directly from SingletonC.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    /**
     * Aliases this subcomponent's own Builder to the Hilt builder type, so code asking for
     * ActivityComponentBuilder gets a builder for this tree; each builder module below does the
     * same for its pair.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed only in SingletonC, which makes ActivityRetainedC a direct child of the root.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityC, so fragment components sit below the activity component and inherit
   * its bindings.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in SingletonC, so services get their component straight from the root with no
   * retained or activity component between them.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in ActivityC, so ViewC inherits activity bindings but none from FragmentC.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so a ViewModel component sees retained-level and singleton
   * bindings but nothing from ActivityC.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in FragmentC, making ViewWithFragmentC the deepest level: SingletonC,
   * ActivityRetainedC, ActivityC, FragmentC, then this one, four steps below the root.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Activity-level component; implementing MainActivity_GeneratedInjector makes it supply that
   * activity's injection method, and the fragment and view builder entry points let their managers
   * obtain FragmentC and ViewC builders from it.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, GeneratedComponent {
    // The nested Builder extends the Hilt builder type, which is what lets the @Binds in
    // ActivityCBuilderModule alias it; every component below follows the same pattern.
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Twenty KeyModule classes are installed here, and the same twenty ViewModels appear as
   * BindsModule classes in ViewModelC, one for one; when a ViewModel is added or removed, keep the
   * two lists paired.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          DeviceOTAViewModel_HiltModules.KeyModule.class,
          GMGamepadSettingsViewModel_HiltModules.KeyModule.class,
          GMKeyTestViewModel_HiltModules.KeyModule.class,
          GMacroModeViewModel_HiltModules.KeyModule.class,
          GamepadProfileViewModel_HiltModules.KeyModule.class,
          GamepadSettingsViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          JoyMiGamepadSettingsViewModel_HiltModules.KeyModule.class,
          JoyMiOTAViewModel_HiltModules.KeyModule.class,
          JoyMiV2GamepadSettingsViewModel_HiltModules.KeyModule.class,
          KeyTestViewModel_HiltModules.KeyModule.class,
          MTDGamepadSettingsViewModel_HiltModules.KeyModule.class,
          MTDMacroViewModel_HiltModules.KeyModule.class,
          MacroProfilesViewModel_HiltModules.KeyModule.class,
          MainTabViewModel_HiltModules.KeyModule.class,
          ProductListViewModel_HiltModules.KeyModule.class,
          QRCodeScanViewModel_HiltModules.KeyModule.class,
          RemoteAlbumViewModel_HiltModules.KeyModule.class,
          ScanConnectViewModel_HiltModules.KeyModule.class,
          ScreenMappingOverlayViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, ActivityComponentManager.ActivityComponentBuilderEntryPoint, ActivityRetainedComponent, GeneratedComponent {
    // Obtained through the ActivityRetainedComponentBuilderEntryPoint that SingletonC implements.
    // A built retained component then hands out ActivityC builders through
    // ActivityComponentBuilderEntryPoint, and bindings marked @ActivityRetainedScoped get one
    // instance per retained component.
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Holds every listed ViewModel's BindsModule plus the Hilt ViewModel factory module; through
   * ViewModelFactoriesEntryPoint the factory reads those bindings from this component.
   */
  @Subcomponent(
      modules = {
          DeviceOTAViewModel_HiltModules.BindsModule.class,
          GMGamepadSettingsViewModel_HiltModules.BindsModule.class,
          GMKeyTestViewModel_HiltModules.BindsModule.class,
          GMacroModeViewModel_HiltModules.BindsModule.class,
          GamepadProfileViewModel_HiltModules.BindsModule.class,
          GamepadSettingsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          JoyMiGamepadSettingsViewModel_HiltModules.BindsModule.class,
          JoyMiOTAViewModel_HiltModules.BindsModule.class,
          JoyMiV2GamepadSettingsViewModel_HiltModules.BindsModule.class,
          KeyTestViewModel_HiltModules.BindsModule.class,
          MTDGamepadSettingsViewModel_HiltModules.BindsModule.class,
          MTDMacroViewModel_HiltModules.BindsModule.class,
          MacroProfilesViewModel_HiltModules.BindsModule.class,
          MainTabViewModel_HiltModules.BindsModule.class,
          ProductListViewModel_HiltModules.BindsModule.class,
          QRCodeScanViewModel_HiltModules.BindsModule.class,
          RemoteAlbumViewModel_HiltModules.BindsModule.class,
          ScanConnectViewModel_HiltModules.BindsModule.class,
          ScreenMappingOverlayViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Reached through the ViewModelCBuilderModule binding in ActivityRetainedC, so a ViewModelC
    // can only be built once its retained parent exists.
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Implements DefaultViewModelFactories.FragmentEntryPoint so a fragment's default ViewModel
   * factory comes from here, and the ViewWithFragment builder entry point so views created inside
   * a fragment can build their component from it.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    /**
     * Reached through FragmentCBuilderModule in ActivityC, so a fragment component is always built
     * from an existing activity component.
     */
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf with no modules or child builders; it sees only bindings inherited from ActivityC and the
   * components above it.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Leaf under FragmentC; unlike ViewC, it also inherits the fragment-level bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Implements the injectors of both services, so their members are injected from this component;
   * it installs no modules, so everything it provides comes from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements ScreenMappingOverlayService_GeneratedInjector,
      ConfigListService_GeneratedInjector,
      ServiceComponent, GeneratedComponent {
    /**
     * Handed out through the ServiceComponentBuilderEntryPoint that SingletonC implements, after
     * ServiceCBuilderModule aliases it to the Hilt service builder type.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component. ApplicationContextModule supplies the application context, and DatabaseModule
   * is installed only here, so its bindings are shared by every component below.
   * IINEApp_GeneratedInjector makes this component inject the application object. Both the jakarta
   * and javax Singleton annotations are present, so bindings scoped with either one are accepted
   * here.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          DatabaseModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements IINEApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }
}
