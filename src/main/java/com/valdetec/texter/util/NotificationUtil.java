/*
 * Sets up the high-importance incoming-message channel on Android O and later, and builds message
 * notifications with custom collapsed and expanded layouts. On each call, generateNotification
 * registers the channel, picks a builder for the platform and fills the layouts. It can also add
 * an inline reply action through setupReply, a group key and a tap intent, then returns the built
 * Notification without posting it. The reply action broadcasts to InlineReplyBroadcastReceiver
 * with the action and KEY_ extras defined here, so those names are shared with that receiver.
 */
package com.valdetec.texter.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.valdetec.texter.R;
import com.valdetec.texter.receiver.InlineReplyBroadcastReceiver;

import java.util.Random;

public class NotificationUtil {
    /**
     * The channel id used for every notification built here. Changing it creates a new channel
     * with fresh user settings.
     */
    public static final String NOTIFICATION_CHANNEL_ID_LOCATION = "notification_channel_incoming_message";
    private static final String OLD_NOTIFICATION_CHANNEL_ID_LOCATION = "notification_channel_location";

    public static final String ACTION_INLINE_REPLY = "com.valdetec.texter.intent.action.INLINE_REPLY";

    public static final String EXTRA_MESSAGE_PUSH_RECEIVED = "EXTRA_MESSAGE_PUSH_RECEIVED";
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_CONVERSATION_FINGERPRINT = "EXTRA_CONVERSATION_FINGERPRINT";

    /**
     * Extra names for the reply intent that setupReply builds. KEY_REPLY is also the RemoteInput
     * key under which the typed text arrives.
     */
    public static final String KEY_FINGERPRINT = "key_fingerprint";
    public static final String KEY_FROM = "key_from";
    public static final String KEY_NAME = "key_name";
    public static final String KEY_MESSAGE_ID = "key_message_id";
    public static final String KEY_REPLY = "key_reply";

    private static final String TAG = NotificationUtil.class.getSimpleName();

    /**
     * Runs on every generated notification. Creating a channel whose id already exists only
     * updates its name, so the sound, importance, lights and vibration set here take effect only
     * when the channel is first created.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void registerLocationNotifChnnl(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager is null!");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deleting the other channel id is handed to UpdateHelper.executeIfUpdated with key 1,
            // which decides whether this runnable runs.
            UpdateHelper.executeIfUpdated(context.getApplicationContext(), 1, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Removing old notification channel.");
                    notificationManager.deleteNotificationChannel(
                            OLD_NOTIFICATION_CHANNEL_ID_LOCATION);
                }
            });

            // The channel sound is an android.resource uri into this package. On O and later, the
            // channel rather than the notification decides the sound.
            final Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/2131623939");
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_LOCATION,
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            Log.d(TAG, "Creates notification channel.");
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds the notification but does not post it. On O and later, sound comes from the channel,
     * so audibleAlert only matters below O. The reply action answers from in the fingerprint's
     * conversation, and sending it cancels the notification with tag fingerprint and id messageId.
     */
    public static Notification generateNotification(Context context,
            String message,
            String title,
            String photoUrl,
            long messageId,
            String fingerprint,
            String from,
            boolean shouldShowInlineReplyAction,
            String groupKey,
            Intent intent,
            boolean audibleAlert) {
        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getApplicationContext().getPackageName() + "/2131623939");

        NotificationCompat.Builder builder;
        // On O and later the builder must carry a channel id, so the channel is registered first
        // to make sure that id exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerLocationNotifChnnl(context.getApplicationContext());
            builder = new NotificationCompat.Builder(context.getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID_LOCATION);
        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext());
        }
        //custom layout
        RemoteViews rvBig = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.custom_notification_collapsed);
        rvBig.setImageViewResource(R.id.icon, R.drawable.contact_generic_icon);
        rvBig.setTextViewText(R.id.title, message);
        rvBig.setTextViewText(R.id.message, title);

        RemoteViews rvExpanded = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.custom_notification_expanded);
        rvExpanded.setImageViewResource(R.id.icon, R.drawable.contact_generic_icon);
        rvExpanded.setTextViewText(R.id.title, message);
        rvExpanded.setTextViewText(R.id.message, title);
        // The collapsed layout also serves as the heads-up view. DecoratedCustomViewStyle keeps
        // the system header, with the small icon and the time, around both custom layouts.
        builder.setCustomContentView(rvBig);
        builder.setCustomBigContentView(rvExpanded);
        builder.setCustomHeadsUpContentView(rvBig);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        builder.setSmallIcon(R.drawable.statusbar_icon);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_main_color));
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        // Priority only ranks the notification below O. On O and later, the channel's
        // IMPORTANCE_HIGH plays that role.
        builder.setPriority(Notification.PRIORITY_MAX);

        if (shouldShowInlineReplyAction) {
            setupReply(context, builder, fingerprint, messageId, from, message);
        }

        if (groupKey != null && !groupKey.isEmpty()) {
            builder.setGroup(groupKey);
        }

        if (intent != null) {
            // A random request code in 0..10000 keeps PendingIntents for separate notifications
            // apart. Intents that are equal apart from their extras and share a request code
            // resolve to one PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite the older
            // one's extras.
            int requestID = new Random().nextInt(10001);

            final PendingIntent resultIntent = PendingIntent.getActivity(context.getApplicationContext(), requestID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(resultIntent);
        }

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID_LOCATION);
        } else if (sound != null && audibleAlert) {
            // Below O, the sound is set on the built Notification only when audibleAlert is true.
            // Nothing else here makes the notification audible.
            notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
            notification.sound = sound;
        }
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void setupReply(Context context, NotificationCompat.Builder builder, String fingerprint, long messageId, String from, String name) {
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(context.getString(R.string.type_a_reply)).build();

        // Every reply intent has the same class and action, so this random code in 0..54324 is
        // what keeps each notification's PendingIntent and extras separate. FLAG_MUTABLE is
        // required because the system writes the typed reply into the intent when it fires.
        int requestCode = new Random().nextInt(54325);

        Intent replyIntent = new Intent();
        replyIntent.setClass(context.getApplicationContext(), InlineReplyBroadcastReceiver.class);
        replyIntent.setAction(ACTION_INLINE_REPLY);
        replyIntent.putExtra(KEY_FINGERPRINT, fingerprint);
        replyIntent.putExtra(KEY_MESSAGE_ID, messageId);
        replyIntent.putExtra(KEY_FROM, from);
        replyIntent.putExtra(KEY_NAME, name);

        PendingIntent pendingReplyIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat, context.getString(R.string.reply), pendingReplyIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();

        builder.addAction(replyAction);
    }
}
