/*
 * Robolectric tests drive the app through a TestHost and its server. Signing in registers the
 * device's push token for the signed-in line. Signing out and switching lines move or remove that
 * token. Pushes for inbound messages raise notifications, whose content and reply actions the
 * tests exercise. The reliable-delivery queue retries failing work and trims completed rows. Each
 * test gets a fresh host from setUp, which tearDown stops. Private helpers read notifications and
 * alarms from Robolectric shadows and count table rows through the content resolver.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.valdetec.concurrent.ObservableFuture;
import com.valdetec.important.Worker;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.notification.NotificationComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Line ids that the server keys push registrations and inbound messages by. switchLine reaches
     * LINE through the label "Alex Morgan" and SECOND_LINE through "Second Line".
     */
    private static final long LINE = 2001;
    private static final long SECOND_LINE = 2004;

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loginRegistersForPush() {
        host.signIn();
        // The token the app should send. The wait below repeats the check until the server lists
        // it under LINE.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        host.waitFor("push registration", () -> host.server.pushRegistrations(LINE).contains(token));
    }

    @Test
    public void logoutUnregistersAndARefusedCallIsRetriedWhenTheAlarmFires() throws Exception {
        ConversationsActivity list = host.signIn();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        host.waitFor("push registration", () -> host.server.pushRegistrations(LINE).contains(token));

        // With the server down, the unregister call made on sign-out is refused. Item 2 of the
        // contact menu dialog, confirmed with the positive button, is the path that lands on
        // LoginActivity.
        host.server.stop();
        list.findViewById(R.id.header_contact_menu).performClick();
        host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(LoginActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // The refused call shows up as an alarm whose requestId starts with "reliable-delivery|".
        // The token still being registered proves the call never reached the server.
        host.waitFor("retry alarm", () -> retryAlarm(alarms) != null);
        assertTrue(host.server.pushRegistrations(LINE).contains(token));

        // The server comes back on the same port before the alarm fires, so the retried unregister
        // succeeds and the registrations for LINE empty out.
        host.server.start(TestHost.PORT);
        alarms.fireAlarm(retryAlarm(alarms));
        host.waitFor("push unregistration", () -> host.server.pushRegistrations(LINE).isEmpty());
    }

    @Test
    public void eachLineSwitchMovesThePushRegistrationToTheLineSwitchedTo() {
        ConversationsActivity list = host.signIn();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        host.waitFor("push registration", () -> host.server.pushRegistrations(LINE).contains(token));
        // Away from LINE, back to it, then away again, so the registration is moved in both
        // directions.
        long[] lines = {SECOND_LINE, LINE, SECOND_LINE};
        for (int i = 0; i < lines.length; i++) {
            // Only on the switch back to LINE is the unregister from SECOND_LINE refused. The
            // empty reliable-delivery table in the wait below covers its retry.
            if (i == 1) {
                host.server.refuseNextPushUnregister(); // retried 5 s later, after the register went through
            }
            list = host.switchLine(list, lines[i] == LINE ? "Alex Morgan" : "Second Line");
            long to = lines[i];
            // Both conditions are needed: no reliable-delivery request left queued, and the token
            // present on the target line.
            host.waitFor("the push calls sent and the token on the line switched to", () -> rows(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI) == 0
                    && !host.server.pushRegistrations(to).isEmpty());
            // Exactly one registration on the target line and none on the other, so the token was
            // moved rather than duplicated.
            assertEquals(List.of(token), host.server.pushRegistrations(to));
            assertEquals(List.of(), host.server.pushRegistrations(to == LINE ? SECOND_LINE : LINE));
        }
        // The loop ends on SECOND_LINE, so a message delivered to that line must still produce a
        // notification.
        Map<String, String> push = host.server.push(host.server.deliverInbound(SECOND_LINE, "+12065550142", "Which number is this?"));
        host.deliverPush(push);
        waitForNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID);
    }

    @Test
    public void aPushForANewMessageSyncsItAndItsNotificationOpensTheConversation() {
        host.signIn();
        long id = host.server.deliverInbound(LINE, "+12065550142", "Is Friday still fine?");
        Map<String, String> push = host.server.push(id);
        host.deliverPush(push);
        // Notifications are tagged with the push's "fingerprint" value and posted under
        // STATUS_BAR_NOTIFICATION_ID.
        Notification shown = waitForNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID);
        // The title is the sender's name, not the number "+12065550142", and the message line is
        // the body.
        assertEquals(List.of("Maria Garcia", "Is Friday still fine?"), texts(shown));
        host.waitFor("the synced message", () -> TestHost.texts(host.top()).contains("Is Friday still fine?"));

        // Starting the saved content intent stands in for the user tapping the notification.
        host.start(shadowOf(shown.contentIntent).getSavedIntent());
        MessagesActivity conversation = host.waitForScreen(MessagesActivity.class);
        host.waitFor("the new message", () -> TestHost.texts(conversation).contains("Is Friday still fine?"));
    }

    @Test
    public void aReplyFromTheNotificationIsSent() throws Exception {
        host.signIn();
        Map<String, String> push = host.server.push(host.server.deliverInbound(LINE, "+12065550142", "Is Friday still fine?"));
        host.deliverPush(push);
        reply(waitForNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID), "Yes, see you Friday");
        // The reply must reach the server on LINE addressed as "ptn:/+12065550142". startsWith
        // means the body only has to begin with the typed text.
        host.waitFor("the reply on the server", () -> host.server.messages(LINE).stream().anyMatch(m ->
                m.get("body").getAsString().startsWith("Yes, see you Friday") && m.get("address").getAsString().equals("ptn:/+12065550142")));
        // Sending the reply cancels the notification it was typed into.
        assertNull(notifications().getNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID));
    }

    @Test
    public void openingTheConversationClearsItsNotification() {
        ConversationsActivity list = host.signIn();
        Map<String, String> push = host.server.push(host.server.deliverInbound(LINE, "+12065550142", "Is Friday still fine?"));
        host.deliverPush(push);
        waitForNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID);
        RecyclerView rows = list.findViewById(R.id.conversations_recycler_view);
        host.waitFor("Maria's row", () -> TestHost.row(rows, "Maria Garcia") != null);
        TestHost.row(rows, "Maria Garcia").performClick();
        MessagesActivity conversation = host.waitForScreen(MessagesActivity.class);
        host.waitFor("the new message", () -> TestHost.texts(conversation).contains("Is Friday still fine?"));
        assertNull(notifications().getNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID));
    }

    @Test
    public void aFailedReplyNotifiesMessageNotSentWhichOpensTheConversationList() throws Exception {
        host.signIn();
        Map<String, String> push = host.server.push(host.server.deliverInbound(LINE, "+12065550142", "Is Friday still fine?"));
        host.deliverPush(push);
        // Sends are refused only after the push was delivered, so the inbound message still
        // arrives and only the reply fails.
        host.server.refuseSends(true);
        reply(waitForNotification(push.get("fingerprint"), NotificationComponent.STATUS_BAR_NOTIFICATION_ID), "Yes, see you Friday");
        // The failure is posted under the same fingerprint tag but with id 111.
        Notification notSent = waitForNotification(push.get("fingerprint"), 111);
        assertEquals(List.of("Maria Garcia", "Message not sent"), texts(notSent));

        // The not-sent notification opens the conversation list, which then moves on to the
        // conversation itself.
        Activity opened = host.start(shadowOf(notSent.contentIntent).getSavedIntent());
        assertTrue(opened instanceof ConversationsActivity);
        MessagesActivity conversation = host.waitForScreen(MessagesActivity.class);
        host.waitFor("the failed reply", () -> TestHost.texts(conversation).containsAll(List.of("Yes, see you Friday", "Message not sent. Tap to retry.")));
    }

    @Test
    public void queuedWorkRunsIsRetriedWithBackOffAndCompleted() {
        // Work is enqueued by worker class name, so the worker classes below are public and
        // static.
        host.application().publish("/app/reliabledelivery/enqueue", FlakyWork.class.getName(), "payload");
        host.waitFor("the retry", () -> FlakyWork.runs.size() == 2);
        // The two runs must be at least 5000 ms apart, so the retry waited out its back-off.
        assertTrue(FlakyWork.runs.get(1) - FlakyWork.runs.get(0) >= 5000);
        host.waitFor("the work completed", () -> {
            try (Cursor work = host.app.getContentResolver().query(DataProvider.UriForTable("reliable_delivery"), null, null, null, null)) {
                work.moveToFirst();
                // The row records a completion time and exactly one failed attempt, the first run
                // that threw.
                return work.getLong(work.getColumnIndex("date_completed")) > 0
                        && work.getInt(work.getColumnIndex("failed_attempt_count")) == 1;
            }
        });
    }

    @Test
    public void completedWorkBeyondTheNewest500IsCleanedAtTheCleaningRate() {
        // 510 is the 500 rows kept plus 10 to be trimmed.
        for (int i = 0; i < 510; i++) {
            host.application().publish("/app/reliabledelivery/enqueue", QuickWork.class.getName(), "payload " + i);
        }
        host.waitFor("all work done", () -> QuickWork.runs.get() == 510);
        // One heartbeat in 20 cleans (5 %): the host's heartbeats come until the table is trimmed.
        host.waitFor("the clean", () -> {
            // Each poll sends one heartbeat, so polling continues until one of them trims the
            // table.
            host.application().publish("/app/reliabledelivery/heartbeat");
            return rows(DataProvider.UriForTable("reliable_delivery")) == 500;
        });
        // Trimming deletes rows without running any work again.
        assertEquals(510, QuickWork.runs.get());
    }

    /**
     * Counts every row behind the URI. Try-with-resources closes the cursor.
     */
    private int rows(Uri table) {
        try (Cursor rows = host.app.getContentResolver().query(table, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /**
     * Counts its runs and returns null, which the queue treats as finished work, as the completion
     * checks in these tests show.
     */
    public static class QuickWork implements Worker<String, Void> {
        /**
         * Static, because the test reads the count from its own code.
         */
        static final AtomicInteger runs = new AtomicInteger();

        @Override
        public ObservableFuture<Void> execute(String params) {
            runs.incrementAndGet();
            return null;
        }
    }

    /** Work for the queue: fails on its first run, as when the server is away, then succeeds. */
    public static class FlakyWork implements Worker<String, Void> {
        /**
         * Timestamps in run order. The copy-on-write list is safe to read while runs are appended.
         */
        static final List<Long> runs = new CopyOnWriteArrayList<>();

        @Override
        public ObservableFuture<Void> execute(String params) throws Exception {
            runs.add(System.currentTimeMillis());
            // Only the first run throws. Every later run returns null and completes.
            if (runs.size() == 1) {
                throw new IOException("the server is away");
            }
            return null;
        }
    }

    /** The alarm reliable delivery set for its retry. */
    private static ShadowAlarmManager.ScheduledAlarm retryAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm's PendingIntent keeps the Intent it wraps, and the requestId extra on that
            // Intent names the request.
            String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("requestId");
            if (id != null && id.startsWith("reliable-delivery|")) {
                return alarm;
            }
        }
        return null;
    }

    /** The user types a reply into the notification's reply action and sends it. */
    private void reply(Notification notification, String text) throws Exception {
        // The test assumes the first action is the reply action and its first remote input takes
        // the text.
        Notification.Action action = notification.actions[0];
        Bundle results = new Bundle();
        results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
        Intent filled = new Intent();
        // Attaches the typed text to the Intent the same way the system would on send.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), filled, results);
        // Sending with the filled Intent merges the reply into the action's Intent. idle then lets
        // the app handle it.
        action.actionIntent.send(host.app, 0, filled);
        host.idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Waits until the tagged notification exists, then reads it again to return it.
     */
    private Notification waitForNotification(String tag, int id) {
        host.waitFor("the notification " + id, () -> notifications().getNotification(tag, id) != null);
        return notifications().getNotification(tag, id);
    }

    /** The texts the notification shows, as the status bar lays it out. */
    private List<String> texts(Notification notification) {
        ViewGroup shade = new FrameLayout(host.app);
        // Inflates the notification's RemoteViews into a throwaway FrameLayout, the way the shade
        // would lay them out.
        View view = notification.contentView.apply(host.app, shade);
        List<String> out = new ArrayList<>();
        // The title is read first and the message second, so the result is [title, message].
        for (int id : new int[]{R.id.title, R.id.message}) {
            out.add(((TextView) view.findViewById(id)).getText().toString());
        }
        return out;
    }
}
