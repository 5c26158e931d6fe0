/*
 * Checks the conversation list screen from sign-in onward. It covers row order and content,
 * updates by push and by pull, long-press rename, swipe to delete or block, the header menu, line
 * switching, paging, naming of the line's own number after a restart, and failure paths. The
 * screen size is fixed by the qualifiers, so the fixed pixel coordinates used by swipe, drag and
 * pull land on the list and on its rows. rows() renders each shown row as "name | preview |
 * badge", so most checks compare whole lists of these strings. Gestures are built from
 * MotionEvents sent to the window's decor view, with the main looper advanced between moves. pull
 * also ends the spinner animation through reflection so that the refresh listener fires.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.SettingsActivity;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.NoInternetConnectionDialogFragment;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs of the conversation list screen (UI.md J10-J17), from sign-in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ConversationListTest {

    /**
     * One unread message, so the badge shows 1.
     */
    private static final String MARIA = "Maria Garcia | Hola! Gracias por la cita de mañana | 1";
    /**
     * The badge is hidden, so the third part is blank after the last separator.
     */
    private static final String TOM = "Tom Becker | Thanks, see you then | ";

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test keeps each server change inside its own test.
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listShowsConversationsNewestFirstAndUpdatesOnNewMessage() {
        ConversationsActivity screen = host.signIn();
        // Waits for the first load, so the order check does not run against an empty list.
        host.waitFor("rows", () -> rows(screen).size() == 2);
        assertEquals(List.of(MARIA, TOM), rows(screen));

        // The server holds the new message, but the screen learns of it only after the push below.
        host.server.deliverInbound(2001, "+12065550123", "Do you have time on Friday?");
        push();
        host.waitFor("new row", () -> rows(screen).size() == 3);
        // The newest conversation goes to the top. Having no name, it is listed by its formatted
        // number with one unread.
        assertEquals(List.of("(206) 555-0123 | Do you have time on Friday? | 1", MARIA, TOM), rows(screen));
    }

    @Test
    public void pullToRefreshLoadsWhatChangedOnTheServer() {
        ConversationsActivity screen = host.signIn();
        host.waitFor("rows", () -> rows(screen).size() == 2);
        // Changed on the server after the list loaded, so only a refresh can show it.
        host.server.deliverInbound(2001, "+12065550178", "Can we move it to Wednesday?");

        pull(screen);
        host.waitFor("refreshed", () -> rows(screen).get(0).startsWith("Tom Becker"));
        // The updated conversation moves to the top with one unread; rows() now sees two laid-out
        // rows.
        assertEquals(List.of("Tom Becker | Can we move it to Wednesday? | 1", MARIA), rows(screen));
        // The spinner must stop once the reload ends.
        host.waitFor("spinner gone", () -> !((SwipeRefreshLayout) screen.findViewById(R.id.main_conversations_list_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void longPressRenamesContactAndGroup() {
        // A group message adds a third conversation, which becomes the newest.
        host.server.sendToGroup(6001, "Snacks on Saturday?");
        ConversationsActivity screen = host.signIn();
        host.waitFor("rows", () -> rows(screen).size() == 3);

        // Row 1 is a contact: the dialog title reads Contact name and the input starts with the
        // current name.
        rename(screen, 1, "Contact name", "Maria Garcia", "Maria Lopez");
        // The typed full name reaches the server with its last word stored as lastName.
        host.waitFor("contact renamed", () -> "Lopez".equals(str(host.server.contact(2001, "+12065550142"), "lastName")));
        host.waitFor("row renamed", () -> rows(screen).get(1).startsWith("Maria Lopez |"));

        // Row 0 is the group, with its own dialog title.
        rename(screen, 0, "Group name", "Book club", "Readers");
        host.waitFor("group renamed", () -> "Readers".equals(host.server.group(6001).get(0)));
        host.waitFor("group row renamed", () -> rows(screen).get(0).startsWith("Readers |"));
    }

    @Test
    public void swipeLeftDeletesConversationAfterConfirming() {
        ConversationsActivity screen = host.signIn();
        host.waitFor("rows", () -> rows(screen).size() == 2);

        // A left swipe on row 1 asks for confirmation before anything is deleted.
        swipe(screen, 1, -1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm).toString(), texts(confirm).contains("Are you sure you want to delete this conversation?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor("row gone", () -> rows(screen).equals(List.of(MARIA)));
        // Every message at that address must be flagged deleted on the server; addresses are
        // stored there with the ptn:/ prefix.
        host.waitFor("deleted on server", () -> host.server.messages(2001).stream()
                .filter(m -> str(m, "address").equals("ptn:/+12065550178")).allMatch(m -> m.get("deleted").getAsBoolean()));
    }

    @Test
    public void swipeRightBlocksThenUnblocksContact() {
        ConversationsActivity screen = host.signIn();
        host.waitFor("rows", () -> rows(screen).size() == 2);

        // A right swipe toggles blocking; the first swipe blocks.
        swipe(screen, 1, 1);
        host.waitFor("blocked on server", () -> host.server.contact(2001, "+12065550178").get("blocked").getAsBoolean());
        host.waitFor("row marked blocked", () -> rowView(screen, 1).findViewById(R.id.block_view).getVisibility() == View.VISIBLE);
        // Once blocked, the row's label offers the reverse action.
        assertEquals("Unblock", text(rowView(screen, 1), R.id.block_label));

        // The second right swipe on the same row unblocks it.
        swipe(screen, 1, 1);
        host.waitFor("unblocked on server", () -> !host.server.contact(2001, "+12065550178").get("blocked").getAsBoolean());
        host.waitFor("row unmarked", () -> rowView(screen, 1).findViewById(R.id.block_view).getVisibility() != View.VISIBLE);
        assertEquals("Block", text(rowView(screen, 1), R.id.block_label));
    }

    @Test
    public void mainMenuOpensNewTextSettingsAndSignOut() {
        ConversationsActivity screen = host.signIn();

        // Each item opens its screen over the list; finishing that screen returns to the list
        // before the next item is chosen.
        menuItem(screen, "New text");
        host.waitForScreen(MessagesActivity.class).finish();
        host.waitForScreen(ConversationsActivity.class);

        menuItem(screen, "Settings");
        host.waitForScreen(SettingsActivity.class).finish();
        host.waitForScreen(ConversationsActivity.class);

        // Sign out only shows a confirmation here; the dialog is left unanswered.
        menuItem(screen, "Sign out");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(texts(confirm).toString(), texts(confirm).contains("Sign out"));
    }

    @Test
    public void headerMarksUnreadMessagesOnOtherLinesAndSwitchesLines() {
        ConversationsActivity screen = host.signIn();
        ImageView arrow = screen.findViewById(R.id.dropdown_arrow_button);
        // The arrow is expected to switch to the have_unread drawable, which the check reads from
        // the drawable's source resource id.
        host.waitFor("unread arrow", () -> arrow.getDrawable() != null
                && shadowOf(arrow.getDrawable()).getCreatedFromResId() == R.drawable.have_unread);
        assertEquals(View.VISIBLE, arrow.getVisibility());

        // Each switch shows the other line's conversations, every time.
        for (int i = 0; i < 5; i++) {
            String line = i % 2 == 0 ? "Second Line" : "Alex Morgan";
            String first = i % 2 == 0 ? "Lee Park |" : "Maria Garcia |";
            ConversationsActivity list = host.switchLine(host.top(), line);
            host.waitFor(line + "'s conversations", () -> host.top() == list && !rows(list).isEmpty() && rows(list).get(0).startsWith(first));
        }
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void scrollingToTheEndLoadsTheNextPageFromTheServer() {
        // i from 10 to 29 gives twenty extra numbers. With the two existing conversations the
        // account holds 22, more than one page.
        for (int i = 10; i < 30; i++) {
            host.server.deliverInbound(2001, "+120655502" + i, "Hello " + i);
        }
        ConversationsActivity screen = host.signIn();
        RecyclerView list = screen.findViewById(R.id.conversations_recycler_view);
        // The first page holds 20 items.
        host.waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        // Dragging from y 900 up to 100 scrolls the list toward its end, which should request the
        // next page.
        drag(screen, list, 200, 900, 200, 100);
        // The second page brings only the 2 remaining items.
        host.waitFor("next page", () -> list.getAdapter().getItemCount() == 22);
        drag(screen, list, 200, 900, 200, 100);
        // A second drag reaches the oldest row. The count stays 22, so no more items are added
        // after the last page.
        host.waitFor("end of list, no more pages", () -> rows(screen).get(rows(screen).size() - 1).equals(TOM)
                && list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void textFromTheLinesOwnNumberIsListedUnderTheUsersName() throws Exception {
        // A message from the line's own number.
        host.server.deliverInbound(2001, "+12065550100", "Note to self");
        ConversationsActivity screen = host.signIn();
        host.waitFor("rows", () -> rows(screen).size() == 3);
        // It is listed under the account holder's name, not under the number.
        assertEquals("Alex Morgan | Note to self | 1", rows(screen).get(0));

        // Days later the names saved at sign-in have expired; the app starts again and signs in by itself.
        for (File name : host.app.getDir("names", Context.MODE_PRIVATE).listFiles()) {
            assertTrue(name.setLastModified(System.currentTimeMillis() - Duration.ofDays(3).toMillis()));
        }
        // The restarted app is expected to sign in on its own and must rebuild the names in order
        // to name the own-number row again.
        host.restartProcess();
        host.launch();
        ConversationsActivity again = host.waitForScreen(ConversationsActivity.class);
        host.waitFor("rows after the restart", () -> rows(again).size() == 3);
        assertEquals("Alex Morgan | Note to self | 1", rows(again).get(0));
    }

    @Test
    public void failedRefreshTellsTheUser() {
        ConversationsActivity screen = host.signIn();
        host.waitFor("rows", () -> rows(screen).size() == 2);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.main_conversations_list_swipe_refresh_layout);

        // With the server stopped, the next refresh fails.
        host.server.stop();
        pull(screen);
        host.waitFor("toast", () -> "Could not update conversations.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed refresh must still stop the spinner and keep the rows already shown.
        assertEquals(false, refresh.isRefreshing());
        assertEquals(List.of(MARIA, TOM), rows(screen));

        // With no active network the app shows a dialog fragment instead of trying the server.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pull(screen);
        host.waitFor("no connection dialog", () -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NoInternetConnectionDialogFragment));
    }

    @Test
    public void renameAndSwipeRules() {
        host.server.deliverInbound(2001, "+12065550123", "Who is this?");
        host.server.sendToGroup(6001, "Snacks on Saturday?");
        ConversationsActivity screen = host.signIn();
        // The order is: the group, the unnamed number, then the two named contacts.
        host.waitFor("rows", () -> rows(screen).size() == 4);

        // A number without a name: Save stays off until a name is typed.
        assertTrue(rowView(screen, 1).performLongClick());
        // The long-press on row 1, the unnamed number, opens a rename dialog with an empty input.
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.contact_name_input)).getText().toString());
        // Save stays disabled until the input has text; two letters are enough to enable it.
        assertEquals(false, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.contact_name_input)).setText("Jo");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Cancelling leaves the number unnamed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();

        // A group cannot be blocked: a right swipe leaves it as it is.
        swipe(screen, 0, 1);
        // A right swipe on the group row changes nothing: the same four rows remain with the group
        // first, and the group member's contact is not blocked.
        assertEquals(4, rows(screen).size());
        assertTrue(rows(screen).get(0).startsWith("Book club |"));
        assertEquals(false, host.server.contact(2001, "+12065550142").get("blocked").getAsBoolean());

        // Cancelling the delete keeps the conversation, here and on the server.
        swipe(screen, 3, -1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The delete on row 3 was cancelled with the negative button just before.
        host.idle();
        // The row is still there.
        assertEquals(TOM, rows(screen).get(3));
        // No message on the server is flagged deleted.
        assertTrue(host.server.messages(2001).stream().noneMatch(m -> m.get("deleted").getAsBoolean()));
    }

    // ---- what the user does ----

    /** A push arrives: the host hands the push intent to the app's service. */
    private void push() {
        // The intent is sent to the broker service by explicit class, with the push action; idle
        // then lets its work and the list reload run.
        host.app.startService(new Intent("com.valdetec.texter.gcm.intent.RECEIVED")
                .setClass(host.app, AndroidTexterBrokerService.class));
        host.idle();
    }

    /** Long-presses the row, checks the dialog's title and prefilled name, types the new name and saves. */
    private void rename(Activity screen, int row, String title, String shown, String name) {
        // performLongClick returns true only if the row handled the long press.
        assertTrue(rowView(screen, row).performLongClick());
        host.idle();
        // The rename dialog is taken as the latest dialog shown after the long press.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).toString(), texts(dialog).contains(title));
        EditText input = dialog.findViewById(R.id.contact_name_input);
        assertEquals(shown, input.getText().toString());
        input.setText(name);
        // Positive is Save; idle runs the save and the list update that follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Swipes the row across the screen: direction -1 to the left, 1 to the right. */
    private void swipe(Activity screen, int row, int direction) {
        View item = rowView(screen, row);
        // getTop is relative to the parent list, so y is the row's centre in the list's
        // coordinates, which drag is given.
        float y = item.getTop() + item.getHeight() / 2f;
        // Right swipes start at x 20 and left swipes at 380, and the finger moves 360 px. A left
        // swipe, for example, goes from 380 to 20.
        float from = direction > 0 ? 20 : 380;
        drag(screen, (View) item.getParent(), from, y, from + direction * 360, y);
    }

    /** A finger goes down on the view at (x0, y0), moves to (x1, y1) in steps and lifts; animations then run out. */
    private void drag(Activity screen, View in, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        // Converts the view-relative points into window coordinates, since the events go to the
        // decor view.
        in.getLocationInWindow(at);
        View window = screen.getWindow().getDecorView();
        // All events of one gesture share this down time.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        // Ten moves with 16 ms of looper time between them, each a tenth of the way. From 380 to
        // 20 that is steps of -36.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    at[0] + x0 + (x1 - x0) * i / 10, at[1] + y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts at the end point.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
        // One second of looper time lets fling, swipe and settle animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
    }

    /**
     * Pulls the list down from its top. The spinner then runs its move animation, at whose end
     * SwipeRefreshLayout calls its refresh listener; Robolectric runs the animation but does not
     * call the view's onAnimationEnd, so the host does.
     */
    private void pull(Activity screen) {
        SwipeRefreshLayout layout = screen.findViewById(R.id.main_conversations_list_swipe_refresh_layout);
        // A 680 px downward drag starting near the top of the refresh layout.
        drag(screen, layout, 200, 20, 200, 700);
        assertTrue("pull not taken as a refresh", layout.isRefreshing());
        try {
            // mCircleView is a private field of SwipeRefreshLayout, and onAnimationEnd is a
            // protected method of View, so both are reached by reflection.
            Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
            circle.setAccessible(true);
            View spinner = (View) circle.get(layout);
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            // If the field or method is not found, the test fails with the reflection error
            // instead of silently skipping the refresh.
            throw new AssertionError(e);
        }
        host.idle();
    }

    /** Taps the header's menu button and the menu item with this text. */
    private void menuItem(Activity screen, String item) {
        screen.findViewById(R.id.header_contact_menu).performClick();
        host.idle();
        // The header menu is a framework AlertDialog, not the androidx one this file imports, and
        // its items are the rows of its ListView.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only the laid-out item views are searched.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                // Clicks through the list so its item-click listener runs with the item's position
                // and adapter id.
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                host.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    // ---- what the user sees ----

    private static View rowView(Activity screen, int row) {
        // Takes the laid-out child at this index, which is not always the adapter position; it is
        // null past the last shown child.
        return ((RecyclerView) screen.findViewById(R.id.conversations_recycler_view)).getChildAt(row);
    }

    /** Each conversation row shown (not the loading row): name | preview | badge (blank when hidden). */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.conversations_recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row without a name view, such as the loading row, is skipped.
            if (row.findViewById(R.id.item_conversation_name) == null) {
                continue;
            }
            TextView badge = row.findViewById(R.id.item_conversation_counter);
            out.add(text(row, R.id.item_conversation_name) + " | " + text(row, R.id.item_conversation_preview)
                    + " | " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : ""));
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The visible texts of a dialog. */
    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        // Texts are gathered from the dialog's own window, since dialogs are not in the activity's
        // view tree.
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree from the result.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String str(JsonObject o, String key) {
        // Returns null for a missing contact or a JSON null value, so the waits can compare with
        // equals without a null check.
        return o == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }
}
