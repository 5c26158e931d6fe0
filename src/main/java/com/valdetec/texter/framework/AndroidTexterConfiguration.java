/*
 * Configures the framework's RoboConfiguration for this app. In setup, after the base setup, it
 * registers each application component and feature class with the plugin registry under the single
 * path "/app". That covers the work-unit runner and executor, SQLite data, network, notification,
 * messaging, conversation, account, contacts and groups components, the list and page loaders, and
 * the reliable-delivery and push features. The broker service creates one instance of this class
 * from the application context.
 */
package com.valdetec.texter.framework;

import android.content.Context;

import com.valdetec.framework.config.RoboConfiguration;
import com.valdetec.reliabledelivery.ReliableDeliveryFeature;
import com.valdetec.texter.components.ContactsComponent;
import com.valdetec.texter.components.ConversationComponent;
import com.valdetec.texter.components.GroupsComponent;
import com.valdetec.texter.components.MessagingComponent;
import com.valdetec.texter.components.account.AccountComponent;
import com.valdetec.texter.components.data.SQLiteDataComponent;
import com.valdetec.texter.components.data.listloader.ContactListLoaderComponent;
import com.valdetec.texter.components.data.listloader.ConversationListLoaderComponent;
import com.valdetec.texter.components.data.listloader.MessageAttachmentListLoaderComponent;
import com.valdetec.texter.components.data.listloader.MessageListLoaderComponent;
import com.valdetec.texter.components.data.listloader.OperatorListLoaderComponent;
import com.valdetec.texter.components.data.loader.ConversationPageLoaderComponent;
import com.valdetec.texter.components.faceecosystem.FaceEcosystemComponent;
import com.valdetec.texter.components.network.NetworkComponent;
import com.valdetec.texter.components.notification.NotificationComponent;
import com.valdetec.texter.components.reliable.ReliableDeliveryComponent;
import com.valdetec.texter.components.scheduling.PriorityWorkUnitRunner;
import com.valdetec.texter.components.signals.GcmPushSignalFeature;
import com.valdetec.texter.firebase.FcmPushFeature;
import com.valdetec.texter.push.gcm.GcmPushReliableDeliverySenderFeature;
import com.valdetec.workunit.SingleWorkUnitExecutorComponent;

/**
 * The framework builds the app's plugin set from this class's setup().
 */
public class AndroidTexterConfiguration extends RoboConfiguration {

    /**
     * The common list of components which are included.
     */
    public SQLiteDataComponent data;
    public NetworkComponent network;
    public AccountComponent account;

    /**
     * AndroidTexterBrokerService passes the application context here, so the configuration holds
     * no activity.
     */
    public AndroidTexterConfiguration(Context context) {
        super(context);
    }

    /**
     * Registers the application's components and features under "/app".
     */
    @Override
    public void setup() {
        // The base setup runs before any "/app" registration.
        super.setup();

        // Registrations reach the registry in the order written. They are all under the same
        // "/app" path, so any order rule comes from the registry itself.
        getPluginRegistry().register("/app", PriorityWorkUnitRunner.class);
        // The data, network and account components registered here have matching public field
        // types above.
        getPluginRegistry().register("/app", SQLiteDataComponent.class);
        getPluginRegistry().register("/app", NetworkComponent.class);
        getPluginRegistry().register("/app", NotificationComponent.class);
        getPluginRegistry().register("/app", MessagingComponent.class);
        getPluginRegistry().register("/app", ConversationComponent.class);
        getPluginRegistry().register("/app", FaceEcosystemComponent.class);
        getPluginRegistry().register("/app", AccountComponent.class);
        // The list loaders for messages, conversations, contacts, operators and message
        // attachments are registered as separate classes, each under "/app".
        getPluginRegistry().register("/app", MessageListLoaderComponent.class);
        getPluginRegistry().register("/app", ConversationListLoaderComponent.class);
        getPluginRegistry().register("/app", ContactListLoaderComponent.class);
        getPluginRegistry().register("/app", OperatorListLoaderComponent.class);
        getPluginRegistry().register("/app", MessageAttachmentListLoaderComponent.class);
        // The single work-unit executor comes from the shared workunit library, not the app
        // package.
        getPluginRegistry().register("/app", SingleWorkUnitExecutorComponent.class);
        // The reliable-delivery pieces are registered in sequence: the app's component, then the
        // GCM and FCM push features, the GCM-based sender feature, and then the library's
        // ReliableDeliveryFeature.
        getPluginRegistry().register("/app", ReliableDeliveryComponent.class);
        getPluginRegistry().register("/app", GcmPushSignalFeature.class);
        getPluginRegistry().register("/app", FcmPushFeature.class);
        getPluginRegistry().register("/app", GcmPushReliableDeliverySenderFeature.class);
        getPluginRegistry().register("/app", ReliableDeliveryFeature.class);
        getPluginRegistry().register("/app", ContactsComponent.class);
        getPluginRegistry().register("/app", GroupsComponent.class);
        // The conversation page loader is the last class added to "/app".
        getPluginRegistry().register("/app", ConversationPageLoaderComponent.class);
    }
}
