/*
 * Guice module that binds the settings store, the background service class and the scheduler and
 * wake-lock manager built on it, a per-Context plugin registry, named singletons for remote and
 * local controllers, and a per-Context ActivityHelper. configure only creates the
 * ControllerFactory, and every binding comes from @Provides methods. Guice calls those methods
 * only after configure has run, so the factory exists whenever a remote controller is requested.
 * The dependencies chain: the service class feeds the scheduler, which feeds the wake-lock
 * manager.
 */
package com.valdetec.framework.guice;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.valdetec.concurrency.AlarmManagerScheduler;
import com.valdetec.concurrency.LayeredWakeLockManager;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.important.Scheduler;
import com.valdetec.texter.activities.main.v2.controllers.AccountLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ControllerFactory;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.controllers.LinesLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageAttachmentLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ScheduledMessageLocalController;
import com.valdetec.texter.activities.main.v2.controllers.UserLocalController;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.util.DynamicServiceInjectionUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.SharedPreferencesKeyValueStore;
import com.valdetec.webclient2.ApiSettingsController;
import com.valdetec.webclient2.AppController;
import com.valdetec.webclient2.AttachmentController;
import com.valdetec.webclient2.ConversationController;
import com.valdetec.webclient2.ExtendedContactController;
import com.valdetec.webclient2.ExtendedSessionController;
import com.valdetec.webclient2.FaceEcoController;
import com.valdetec.webclient2.GroupController;
import com.valdetec.webclient2.HostedContentController;
import com.valdetec.webclient2.LinesController;
import com.valdetec.webclient2.MessageController;
import com.valdetec.webclient2.OperatorController;
import com.valdetec.webclient2.UserController;

import javax.inject.Named;
import javax.inject.Singleton;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;

public class TexterModule extends AbstractModule {

    /**
     * Set in configure and shared by every remote controller provider in this module instance.
     */
    private ControllerFactory controllerFactory;

    @Override
    protected void configure() {
        controllerFactory = new ControllerFactory();

    }

    @Provides
    @Singleton
    @Named("settings")
    KeyValueStore<String, String> provideSettings(Context context) {
        return new SharedPreferencesKeyValueStore<>(context);
    }

    // Concurrency stuff
    @Provides
    @com.google.inject.name.Named("serviceClass")
    @Singleton
    Class<? extends Service> provideServiceClass(Application application) {
        // The service class is resolved from the application by DynamicServiceInjectionUtil. Guice
        // treats its own Named and javax.inject Named as interchangeable, so the activity's
        // javax-named field and the scheduler's parameter both receive this binding.
        return DynamicServiceInjectionUtil.getServiceClassByMetaData(application);
    }

    @Provides
    @Singleton
    Scheduler provideScheduler(Application application, @Named("serviceClass") Class<? extends Service> serviceClass) {
        // The alarm-based scheduler is built against the resolved service class.
        return new AlarmManagerScheduler(application, serviceClass);
    }

    @Provides
    @Singleton
    WakeLockManager provideWakeLockManager(Application application, Scheduler scheduler) {
        // Layered on the scheduler, so requesting a WakeLockManager also creates the Scheduler and
        // resolves the service class.
        return new LayeredWakeLockManager(application, scheduler);
    }

    @Provides
    @ContextSingleton
    @com.google.inject.name.Named("pluginRegistry")
    PluginRegistry providePluginRegistry(Context context) {
        GuicePluginRegistry pluginRegistry = new GuicePluginRegistry();

        // One registry per Context. The Context is assigned to the package-visible field directly
        // rather than injected. It must be set before init, because GuicePluginRegistry.onInit
        // throws on a null Context and builds its injector from it.
        pluginRegistry.context = context;
        // init runs onInit now, so the injector exists and plugins created through this registry
        // get their fields injected from the first call.
        pluginRegistry.init(null);

        return pluginRegistry;
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("userLocalController")
    UserLocalController provideUserLocalController(Context context) {
        // Wraps the application context rather than the requesting Context, so this process-wide
        // singleton does not keep the requesting Activity alive through that reference.
        return new UserLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("userController")
    UserController provideUserController(Context context) {
        // Remote controllers ignore the Context parameter and come from the shared
        // ControllerFactory; as singletons, each is created once per injector.
        return controllerFactory.create(UserController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("sessionController")
    ExtendedSessionController provideSessionController(Context context) {
        return controllerFactory.create(ExtendedSessionController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("appController")
    AppController provideAppController(Context context) {
        return controllerFactory.create(AppController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("apiSettingsController")
    ApiSettingsController provideApiSettingsController(Context context) {
        return controllerFactory.create(ApiSettingsController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("operatorController")
    OperatorController provideOperatorController(Context context) {
        return controllerFactory.create(OperatorController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("faceEcoController")
    FaceEcoController provideFaceEcoController(Context context) {
        return controllerFactory.create(FaceEcoController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("messageController")
    MessageController provideMessageController(Context context) {
        return controllerFactory.create(MessageController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("attachmentController")
    AttachmentController provideAttachmentController(Context context) {
        return controllerFactory.create(AttachmentController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("conversationController")
    ConversationController provideConversationController(Context context) {
        return controllerFactory.create(ConversationController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("groupController")
    GroupController provideGroupController(Context context) {
        return controllerFactory.create(GroupController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("extendedContactController")
    ExtendedContactController provideContactController(Context context) {
        return controllerFactory.create(ExtendedContactController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("hostedContentController")
    HostedContentController provideHostedContentController(Context context) {
        return controllerFactory.create(HostedContentController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("linesController")
    LinesController provideLineController(Context context) {
        return controllerFactory.create(LinesController.class);
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("accountLocalController")
    AccountLocalController provideAccountLocalController(Context context) {
        // Same pattern as the other local controllers: built once on the application context.
        return new AccountLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("operatorLocalController")
    OperatorLocalController provideOperatorLocalController(Context context) {
        return new OperatorLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("messageAttachmentLocalController")
    MessageAttachmentLocalController provideMessageAttachmentLocalController(Context context) {
        return new MessageAttachmentLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("conversationLocalController")
    ConversationLocalController provideConversationLocalController(Context context) {
        return new ConversationLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("messageLocalController")
    MessageLocalController provideMessageLocalController(Context context) {
        return new MessageLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("contactLocalController")
    ContactLocalController provideContactLocalController(Context context) {
        return new ContactLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("linesLocalController")
    LinesLocalController provideLinesLocalController(Context context) {
        return new LinesLocalController(context.getApplicationContext());
    }

    @Provides
    @Singleton
    @com.google.inject.name.Named("scheduledMessageLocalController")
    ScheduledMessageLocalController provideScheduledMessageLocalController(Context context) {
        return new ScheduledMessageLocalController(context.getApplicationContext());
    }

    @Provides
    @ContextSingleton
    @com.google.inject.name.Named("activityHelper")
    ActivityHelper provideActivityHelper(final Activity activity) {
        // One helper per Activity through @ContextSingleton, wrapping that Activity.
        return new ActivityHelper(activity) {
            @Override
            public Broker getBroker() {
                // Casts the activity itself, so it must implement Broker, as
                // ServiceBoundRoboPreferenceActivity does; any other Activity throws
                // ClassCastException here.
                return (Broker) activity;
            }

            @Override
            public <T> T getInjectedController(Class<T> clazz, String propertyName) {
                // Looks a controller up by type plus binding name. For example,
                // getInjectedController(MessageController.class, "messageController") builds the
                // key matched by provideMessageController and returns that singleton from the
                // Activity's injector. A name with no matching binding makes Guice throw.
                Key<T> key = Key.get(clazz, Names.named(propertyName));
                return RoboGuice.getInjector(activity).getInstance(key);
            }
        };
    }
}
