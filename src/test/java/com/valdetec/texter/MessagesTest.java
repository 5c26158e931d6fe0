/*
 * Exercises the messages screen through its UI. Tests sign in, open a conversation row or start a
 * new text from the header menu, type into the composer, and tap bubbles, menus and links. After
 * each action a test polls until the server side (messages, contacts and scheduled tasks kept for
 * LINE in host.server) and the views on screen show the expected result. Helpers find views by
 * their text, locate a bubble by body prefix among the RecyclerView's attached rows, and drive the
 * recipient dropdown, which needs the window shown and focused. Some tests set server state, such
 * as capabilities, contact states or inbound texts, before signing in.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;
import com.valdetec.texter.skin.chips.ToEditBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The messages screen (issue 8): each job from the app's start against the backend stand-in,
 * signed in with the seeded password account (line 2001).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The active line the account signs into; every server lookup below is keyed by it.
     */
    private static final long LINE = 2001;

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in and taps the conversation row that shows the given name. */
    private MessagesActivity open(String name) {
        return open(host.signIn(), name);
    }

    private MessagesActivity open(ConversationsActivity list, String name) {
        RecyclerView rows = list.findViewById(R.id.conversations_recycler_view);
        // The list loads asynchronously, so the row is waited for and then looked up again for the
        // click.
        host.waitFor("row " + name, () -> TestHost.row(rows, name) != null);
        TestHost.row(rows, name).performClick();
        return host.waitForScreen(MessagesActivity.class);
    }

    /** The first view below root showing exactly this text, or null. */
    private static TextView find(View root, String text) {
        // Compares the whole text as a String, so spans make no difference; the search is depth
        // first, so the first match in child order wins.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        // Groups that are not VISIBLE are not searched, so text under a hidden parent is not
        // found, while a hidden TextView itself can still match.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<JsonObject> withBody(List<JsonObject> messages, String prefix) {
        // An empty list comes back when no body starts with the prefix.
        return messages.stream().filter(m -> m.get("body").getAsString().startsWith(prefix)).collect(Collectors.toList());
    }

    /** Waits while the app's clock runs on, so its delayed work (read marks, session updates) comes due. */
    private void waitFor(String what, BooleanSupplier condition) {
        host.waitFor(what, () -> {
            // Each poll first moves the main looper's clock on by 100 ms, so work posted with a
            // delay runs while polling goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The bubble with this text shows its time and the "Sent" status. */
    private static boolean sentStatus(MessagesActivity screen, String body) {
        View bubble = bubble(screen, body);
        if (bubble == null) {
            return false;
        }
        // The timestamp view sits in the bubble's parent row, not inside the bubble; it must be
        // visible and its text must end with "Sent".
        TextView status = ((View) bubble.getParent()).findViewById(R.id.item_message_timestamp);
        return status.getVisibility() == View.VISIBLE && status.getText().toString().endsWith("Sent");
    }

    /** The bubble (item_message_bubble_wrapper) on screen whose text starts with body, or null. */
    private static View bubble(MessagesActivity screen, String body) {
        // Only rows currently attached as RecyclerView children are searched, so a message
        // scrolled out of view counts as absent.
        RecyclerView list = screen.findViewById(R.id.main_messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.item_message_bubble_wrapper);
            TextView text = list.getChildAt(i).findViewById(R.id.item_message_body);
            // A prefix match lets callers pass the start of a long body; rows whose bubble wrapper
            // is hidden are skipped.
            if (bubble.getVisibility() == View.VISIBLE && text.getText().toString().startsWith(body)) {
                return bubble;
            }
        }
        return null;
    }

    private void type(MessagesActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.item_composer_editor)).setText(text);
        // Runs work posted by the text change before Send is tapped.
        host.idle();
        screen.findViewById(R.id.item_composer_send).performClick();
    }

    @Test
    public void openConversationShowsItsMessagesAndMarksThemRead() {
        MessagesActivity screen = open("Maria Garcia");
        // Both the outgoing and the incoming message of the thread must show.
        host.waitFor("messages", () -> TestHost.texts(screen).containsAll(List.of("Hi Maria, see you tomorrow?", "Hola! Gracias por la cita de mañana")));
        assertEquals("Maria Garcia", ((TextView) screen.findViewById(R.id.contact_card_name)).getText().toString());
        assertEquals("(206) 555-0142", ((TextView) screen.findViewById(R.id.contact_card_number)).getText().toString());
        // The incoming message must turn read on the server; the clock-advancing wait lets delayed
        // read marking fire.
        waitFor("read on server", () -> withBody(host.server.messages(LINE), "Hola!").get(0).get("read").getAsBoolean());

        // Back on the list, the conversation's unread badge is gone without a pull to refresh.
        screen.onBackPressed();
        RecyclerView rows = host.waitForScreen(ConversationsActivity.class).findViewById(R.id.conversations_recycler_view);
        // Needing only not VISIBLE accepts both GONE and INVISIBLE for the badge.
        waitFor("badge gone", () -> TestHost.row(rows, "Maria Garcia").findViewById(R.id.item_conversation_counter).getVisibility() != View.VISIBLE);
    }

    @Test
    public void sendInConversationShowsSentAndServerHasIt() {
        MessagesActivity screen = open("Maria Garcia");
        host.waitFor("messages", () -> TestHost.texts(screen).contains("Hi Maria, see you tomorrow?"));
        type(screen, "See you at ten");
        host.waitFor("server got it", () -> withBody(host.server.messages(LINE), "See you at ten").size() == 1);
        JsonObject sent = withBody(host.server.messages(LINE), "See you at ten").get(0);
        // A one-to-one send is addressed with the ptn:/ prefix and the contact's number in +1
        // form.
        assertEquals("ptn:/+12065550142", sent.get("address").getAsString());
        waitFor("sent bubble", () -> sentStatus(screen, "See you at ten"));
    }

    /** From the conversation list: main menu, "New text". */
    private MessagesActivity newText() {
        ConversationsActivity list = host.signIn();
        list.findViewById(R.id.header_contact_menu).performClick();
        host.idle();
        // Item 0 of the header menu opens an empty messages screen for a new text.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        return host.waitForScreen(MessagesActivity.class);
    }

    /**
     * The window manager shows the top screen's window with focus, as on a device, while the user
     * picks from the recipient dropdown (it shows only then); Robolectric keeps windows hidden,
     * and the test hides it again afterwards so that drawing does not keep the looper busy.
     */
    private void windowShown(Activity screen, boolean shown) {
        Object root = screen.getWindow().getDecorView().getViewRootImpl();
        // dispatchAppVisibility is not public, so it is called by reflection; together with the
        // focus change it makes the window count as shown.
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, shown));
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(shown);
        host.idle();
    }

    /** Types a query into the "To" box and taps the suggestion showing the name. */
    private void pick(MessagesActivity screen, String query, String name) {
        ToEditBox box = screen.findViewById(R.id.to_edit_box);
        // The window is shown and the box focused before typing, since the dropdown appears only
        // in a focused, visible window.
        windowShown(screen, true);
        box.requestFocus();
        box.setText(query);
        // Suggestions arrive after the query is searched, so the wait needs the popup showing and
        // the name listed.
        host.waitFor("suggestion " + name, () -> box.isPopupShowing() && suggestion(name) >= 0);
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        int position = suggestion(name);
        // performItemClick needs a view for the position; a fresh one is built from the adapter,
        // since the list may have no laid-out children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        windowShown(screen, false);
    }

    private static int suggestion(String name) {
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Builds each adapter row and searches its texts; -1 comes back when the list view is null
        // or nothing matches.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), name) != null) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> texts(View v) {
        // Collects every non-empty text in tree order, ignoring visibility; used on the inflated
        // notification layout.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static List<String> recipients(JsonObject message) {
        // Sorted so the comparison does not depend on the order in which the server stores
        // recipients.
        List<String> out = new ArrayList<>();
        message.getAsJsonArray("recipients").forEach(e -> out.add(e.getAsString()));
        Collections.sort(out);
        return out;
    }

    @Test
    public void newTextPicksContactAndGroupBySearchAndSends() {
        MessagesActivity screen = newText();
        // A contact and then a group, each picked through its own search.
        pick(screen, "Tom", "Tom Becker");
        pick(screen, "Book", "Book club");
        type(screen, "Club meets Friday");
        host.waitFor("server got it", () -> withBody(host.server.messages(LINE), "Club meets Friday").size() == 1);
        // The group is sent as its members' numbers, together with the contact's.
        assertEquals(List.of("+12065550142", "+12065550178", "+14255550190"),
                recipients(withBody(host.server.messages(LINE), "Club meets Friday").get(0)));
        // The clock-advancing wait lets the bubble's status change from pending to sent.
        waitFor("sent bubble", () -> sentStatus(screen, "Club meets Friday"));
    }

    @Test
    public void deleteTakesTheTypedLetterBeforeTheRecipient() {
        MessagesActivity screen = newText();
        pick(screen, "Tom", "Tom Becker");
        ToEditBox box = screen.findViewById(R.id.to_edit_box);
        // A letter typed after the chip with the caret placed behind it gives the delete key a
        // character to take.
        box.setText("a");
        box.setSelection(1);
        pressDelete(box);
        assertEquals("", box.getText().toString());
        // The chip stays while any text remains.
        assertEquals(1, box.getObjects().size());
        // On the empty box, the next delete takes the recipient.
        pressDelete(box);
        assertEquals(0, box.getObjects().size());
    }

    private void pressDelete(ToEditBox box) {
        // Key down and key up are both sent, as a keyboard would; host.idle then lets the box's
        // reaction run.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        host.idle();
    }

    @Test
    public void sendToGroupGoesToTheGroup() {
        MessagesActivity screen = newText();
        pick(screen, "Book", "Book club");
        type(screen, "Book club tonight");
        host.waitFor("server got it", () -> withBody(host.server.messages(LINE), "Book club tonight").size() == 1);
        JsonObject sent = withBody(host.server.messages(LINE), "Book club tonight").get(0);
        // A group picked alone is addressed as group:/ plus its id, with its members' numbers
        // listed as recipients.
        assertEquals("group:/6001", sent.get("address").getAsString());
        assertEquals(List.of("+12065550142", "+14255550190"), recipients(sent));
        waitFor("sent bubble", () -> sentStatus(screen, "Book club tonight"));
    }

    @Test
    public void failedSendShowsNotSentAndRetrySendsIt() {
        MessagesActivity screen = newText();
        pick(screen, "Maria", "Maria Garcia");
        // The server refuses sends from here until refuseSends(false) below.
        host.server.refuseSends(true);
        type(screen, "Running late");
        // The failure shows as a retry button in the bubble's row.
        waitFor("failed bubble", () -> bubble(screen, "Running late") != null
                && ((View) bubble(screen, "Running late").getParent()).findViewById(R.id.item_message_retry_button).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) ((View) bubble(screen, "Running late").getParent()).findViewById(R.id.item_message_error)).getText().toString().startsWith("Message not sent"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor("notification", () -> shadowOf(notifications).size() == 1);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // The notification's content view is inflated into a throwaway FrameLayout so that its
        // texts can be read; expected are the contact name, then the status.
        List<String> shown = texts(posted.get(0).contentView.apply(host.app, new FrameLayout(host.app)));
        assertEquals(List.of("Maria Garcia", "Message not sent"), shown);
        // The refused message must not be in the server's store.
        assertTrue(withBody(host.server.messages(LINE), "Running late").isEmpty());

        host.server.refuseSends(false);
        ((View) bubble(screen, "Running late").getParent()).findViewById(R.id.item_message_retry_button).performClick();
        host.waitFor("server got it", () -> withBody(host.server.messages(LINE), "Running late").size() == 1);
        waitFor("sent bubble", () -> sentStatus(screen, "Running late"));
    }

    /** Long-presses the message's bubble and taps the menu item, which must be offered. */
    private void menu(MessagesActivity screen, String body, int item) {
        // The long press must be consumed; then the dialog must hold the item and show it, or the
        // asserts fail.
        assertTrue(bubble(screen, body).performLongClick());
        host.idle();
        View choice = ShadowDialog.getLatestDialog().findViewById(item);
        assertEquals(View.VISIBLE, choice.getVisibility());
        choice.performClick();
        host.idle();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first clip item, so a copy has to come first.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean isRead(String body) {
        // Reads the first matching message; a body with no match throws.
        return withBody(host.server.messages(LINE), body).get(0).get("read").getAsBoolean();
    }

    @Test
    public void longPressMenuCopiesMarksUnreadAndDeletes() {
        MessagesActivity screen = open("Maria Garcia");
        // Waits until the message is read both on the server and in the bubble's background
        // drawable, so mark-as-unread starts from a read state.
        waitFor("read", () -> isRead("Hola!") && bubble(screen, "Hola!") != null
                && shadowOf(bubble(screen, "Hola!").getBackground()).getCreatedFromResId() == R.drawable.bg_message_received_read);

        menu(screen, "Hola!", R.id.sms_menu_bottom_copy_text);
        assertEquals("Hola! Gracias por la cita de mañana", clipboard());

        menu(screen, "Hola!", R.id.sms_menu_bottom_mark_as_unread);
        host.waitFor("unread on server", () -> !isRead("Hola!"));

        // Deleting removes the row on screen while the server keeps the message flagged as
        // deleted.
        menu(screen, "Hi Maria", R.id.sms_menu_bottom_delete);
        host.waitFor("row gone", () -> bubble(screen, "Hi Maria") == null);
        host.waitFor("deleted on server", () -> withBody(host.server.messages(LINE), "Hi Maria").get(0).get("deleted").getAsBoolean());
    }

    @Test
    @Config(qualifiers = "h1200dp") // every row of the conversation laid out at once
    public void scheduledMessagesShowCopyAndDelete() {
        MessagesActivity screen = open("Maria Garcia");
        // Scheduled messages stay hidden until this label is tapped.
        host.waitFor("label", () -> find(screen.getWindow().getDecorView(), "Show scheduled messages") != null);
        assertNull(bubble(screen, "Reminder:"));
        find(screen.getWindow().getDecorView(), "Show scheduled messages").performClick();
        host.waitFor("scheduled shown", () -> bubble(screen, "Reminder:") != null);

        menu(screen, "Reminder:", R.id.sms_menu_bottom_copy_text);
        assertEquals("Reminder: your appointment is tomorrow at 10am", clipboard());

        // The first of two goes, and then the last; a text coming in refreshes the list after each.
        deleteScheduled(screen, "Reminder:", "Hello?");
        // After the first delete, one of the two scheduled tasks remains on the server.
        assertEquals(List.of("task-1002"), host.server.scheduledTasks(LINE));
        assertNotNull(bubble(screen, "Please bring"));
        deleteScheduled(screen, "Please bring", "Are you there?");
        assertEquals(List.of(), host.server.scheduledTasks(LINE));
        // With no tasks left, the toggle label is gone too.
        assertNull(find(screen.getWindow().getDecorView(), "Hide scheduled messages"));
    }

    private void deleteScheduled(MessagesActivity screen, String body, String incoming) {
        // Counted first, so the wait can see exactly one task removed.
        int tasks = host.server.scheduledTasks(LINE).size();
        menu(screen, body, R.id.sms_menu_bottom_delete);
        // The delete of a scheduled message asks for confirmation in an AppCompat dialog, not a
        // framework one.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor("deleted on server", () -> host.server.scheduledTasks(LINE).size() == tasks - 1);
        host.waitFor("row gone", () -> bubble(screen, body) == null);
        // A text from Maria's number is stored on the server and its push is delivered to the app;
        // the bubble must stay gone after the list refreshes.
        host.deliverPush(host.server.push(host.server.deliverInbound(LINE, "+12065550142", incoming)));
        host.waitFor("the incoming text", () -> bubble(screen, incoming) != null);
        assertNull(bubble(screen, body));
    }

    /** Taps the text inside the message body as a finger would: down and up on it. */
    private void tap(MessagesActivity screen, String body, String text) {
        TextView view = ((View) bubble(screen, body)).findViewById(R.id.item_message_body);
        // Aims at the middle character of the text: for "206-555-0199" at index 5 of "Call
        // 206-555-0199 ...", the offset is 5 + 12/2 = 11.
        int offset = view.getText().toString().indexOf(text) + text.length() / 2;
        Layout layout = view.getLayout();
        // x is the glyph position plus the left padding, and y the middle of that line plus the
        // top padding, both in the view's own coordinates.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(layout.getLineForOffset(offset)) + layout.getLineBottom(layout.getLineForOffset(offset))) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // Both events share one down time; the up 50 ms later reads as a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out with real glyph widths, to find the link under the finger
    public void tapOnNumberOpensContactSheetAndLinkOpensBrowser() {
        host.server.deliverInbound(LINE, "+12065550142", "Call 206-555-0199 or see https://example.com/menu");
        MessagesActivity screen = open("Maria Garcia");
        host.waitFor("message", () -> bubble(screen, "Call 206") != null);

        tap(screen, "Call 206", "https://example.com/menu");
        // Tapping the link starts ACTION_VIEW with the URL.
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.com/menu", browse.getDataString());

        // The number is tapped again before each item of its sheet is used.
        tap(screen, "Call 206", "206-555-0199");
        host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.contact_menu_bottom_copy).performClick();
        assertEquals("206-555-0199", clipboard());

        tap(screen, "Call 206", "206-555-0199");
        host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.contact_menu_bottom_call).performClick();
        // The started intent carries the dial intent in EXTRA_INTENT; its tel: URI holds digits
        // only.
        Intent dial = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2065550199", dial.getDataString());

        tap(screen, "Call 206", "206-555-0199");
        host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.contact_menu_bottom_text).performClick();
        host.idle();
        MessagesActivity newText = host.waitForScreen(MessagesActivity.class);
        // Text from the sheet opens a second MessagesActivity, a separate instance from the open
        // screen.
        assertTrue(newText != screen);
        host.waitFor("recipient chip", () -> TestHost.texts(newText).contains("New text")
                && find(newText.findViewById(R.id.chip_group), "(206) 555-0199") != null);
    }

    @Test
    public void deepLinkOpensNewTextWithNumberAndBodyAndSavesTheName() {
        host.signIn();
        // The deep link carries the number in its path and the body and name as query parameters;
        // start returns the activity it launched.
        MessagesActivity screen = (MessagesActivity) host.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("valdetec://messaging/5035550147?body=See%20you%20at%20noon&firstName=Dana&lastName=Reyes")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("See you at noon", ((EditText) screen.findViewById(R.id.item_composer_editor)).getText().toString());
        screen.findViewById(R.id.item_composer_send).performClick();
        host.waitFor("server got it", () -> withBody(host.server.messages(LINE), "See you at noon").size() == 1);
        // The ten-digit number is sent with the +1 prefix.
        assertEquals(List.of("+15035550147"), recipients(withBody(host.server.messages(LINE), "See you at noon").get(0)));
        // The name from the link is saved as a server contact keyed by the bare number.
        assertEquals("Reyes", host.server.contact(LINE, "5035550147").get("lastName").getAsString());
        screen.onBackPressed();
        host.waitFor("her name on the conversation", () -> TestHost.texts(host.top()).contains("Dana Reyes"));
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void composerFillsDynamicFieldsAndSignatureCanBeLeftOff() {
        MessagesActivity screen = open("Maria Garcia");
        EditText editor = screen.findViewById(R.id.item_composer_editor);
        // With [Company] in the text the warning shows and Send is disabled.
        editor.setText("Hi [First Name], is [Company] open?");
        host.idle();
        assertEquals(View.VISIBLE, visibility(screen, R.id.dynamic_field_isnt_valid));
        assertEquals(false, screen.findViewById(R.id.item_composer_send).isEnabled());

        editor.setText("[First Name], see you soon");
        host.idle();
        assertEquals(View.GONE, visibility(screen, R.id.dynamic_field_isnt_valid));
        assertEquals(View.VISIBLE, visibility(screen, R.id.textview_signature));
        // Tapping the signature button hides the signature, so the sent body is the filled
        // template alone, "Maria, see you soon".
        screen.findViewById(R.id.item_composer_signature).performClick();
        assertEquals(View.GONE, visibility(screen, R.id.textview_signature));
        screen.findViewById(R.id.item_composer_send).performClick();
        host.waitFor("server got it", () -> withBody(host.server.messages(LINE), "Maria, see").size() == 1);
        assertEquals("Maria, see you soon", withBody(host.server.messages(LINE), "Maria, see").get(0).get("body").getAsString());
    }

    @Test
    public void composerShowsComplianceBlockedAndOptedOutBanners() {
        // Set before sign-in so the first load sees it; the checks below expect Maria's state to
        // show as opted out and Tom's as blocked.
        host.server.capability("compliance", true);
        host.server.contactState(LINE, "+12065550142", false, true);
        host.server.contactState(LINE, "+12065550178", true, false);
        ConversationsActivity list = host.signIn();

        MessagesActivity maria = open(list, "Maria Garcia");
        assertEquals(View.VISIBLE, visibility(maria, R.id.opted_out_view));
        assertEquals(View.GONE, visibility(maria, R.id.composer_view));
        assertEquals(View.GONE, visibility(maria, R.id.agree_and_send_banner));
        // The contact card's back view leads back to the list.
        maria.findViewById(R.id.contact_card_back).performClick();

        MessagesActivity tom = open(host.waitForScreen(ConversationsActivity.class), "Tom Becker");
        assertEquals(View.VISIBLE, visibility(tom, R.id.blocked_view));
        assertEquals(View.GONE, visibility(tom, R.id.composer_view));
        tom.findViewById(R.id.unblock_view).performClick();
        host.waitFor("unblocked on server", () -> !host.server.contact(LINE, "+12065550178").get("blocked").getAsBoolean());
        // The backend tells the line's devices of the change with a push.
        host.app.startService(new Intent("com.valdetec.texter.gcm.intent.RECEIVED").setClass(host.app, AndroidTexterBrokerService.class));
        // The clock-advancing wait lets the state reload; with compliance on, the agree-and-send
        // banner then shows in place of the blocked view.
        waitFor("composer back", () -> visibility(tom, R.id.composer_view) == View.VISIBLE);
        assertEquals(View.GONE, visibility(tom, R.id.parent_banner_view));
        assertEquals(View.VISIBLE, visibility(tom, R.id.agree_and_send_banner));
    }
}
