/*
 * Runs whole user journeys through the contact, group, line and settings screens against a local
 * backend, and checks three things: what each screen shows, which intents it starts, and what the
 * server stored. Each test signs in or launches the app, then reaches its screen the way a user
 * would: it taps a conversation row, then the conversation's header card, then a details or edit
 * button. The helpers do not assert at once; they wait through host.waitFor until a screen, list
 * row, text view or bottom-sheet fragment exists, because loading and saving finish
 * asynchronously. Server state that a test prepares lasts only as long as that test's host.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valdetec.texter.activities.main.v2.ContactDetailsActivity;
import com.valdetec.texter.activities.main.v2.ContactDetailsEditActivity;
import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.GroupDetailsActivity;
import com.valdetec.texter.activities.main.v2.GroupDetailsEditActivity;
import com.valdetec.texter.activities.main.v2.LineSwitcherActivity;
import com.valdetec.texter.activities.main.v2.SettingsActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.skin.ValdetecEditText;
import com.valdetec.texter.util.SessionSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Contacts, groups, lines and settings (issue 10), each job from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsLinesTest {

    /**
     * Harness for one test: it gives the application, the backend server and the screen-waiting
     * helpers, and setUp replaces it before every test.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so messages delivered to the server and required fields set on it
        // in one test do not leak into another.
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so every host that setUp started is stopped.
        host.stop();
    }

    @Test
    public void contactDetailsFromTheConversationHeaderCallAndCopyTheNumber() {
        // Reaches the details screen in the same way as openContact: list row, conversation,
        // header card.
        ContactDetailsActivity details = openContact(host.signIn(), "Maria Garcia");
        // The message argument prints every visible text, so a failure shows what the screen held
        // instead of just false.
        assertTrue(TestHost.texts(details).toString(), TestHost.texts(details).containsAll(List.of("Maria Garcia", "maria@example.net")));

        // This tap opens the contact bottom sheet; sheet() waits for its fragment before looking
        // up the item.
        details.findViewById(R.id.item_contact_detail_more_info).performClick();
        sheet(details, R.id.contact_menu_bottom_call).performClick();
        // The call action is wrapped in a chooser, so the dial intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing uses the bare digits, while the copy action below puts the formatted number on
        // the clipboard.
        assertEquals("tel:2065550142", dial.getDataString());
        // Lets pending main-thread work run before the sheet is opened a second time.
        host.idle();

        details.findViewById(R.id.item_contact_detail_more_info).performClick();
        sheet(details, R.id.contact_menu_bottom_copy).performClick();
        // The clipboard is read from the application context; the copy action is expected to have
        // written one item.
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("(206) 555-0142", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void numberInAMessageCanBeTextedFromItsMenu() {
        // The message is delivered before sign-in, so the conversation is already there when the
        // list first loads.
        host.server.deliverInbound(2001, "+12065550178", "My office number is (206) 555-0199");
        MessagesActivity conversation = openConversation(host.signIn(), "Tom Becker");
        // Waits for the TextView whose whole text equals the message body.
        TextView body = textView(conversation.getWindow().getDecorView(), "My office number is (206) 555-0199");
        ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].onClick(body);
        // The first URLSpan in the body, the linked number, was clicked just before. That opens
        // the contact bottom sheet, and its Text item starts a new conversation with that number.
        sheet(conversation, R.id.contact_menu_bottom_text).performClick();
        // The new conversation is a second MessagesActivity; the identity check keeps the original
        // one from matching.
        host.waitFor("new text", () -> host.top() instanceof MessagesActivity && host.top() != conversation);
        assertTrue(TestHost.texts(host.top()).toString(), TestHost.texts(host.top()).contains("(206) 555-0199"));
    }

    @Test
    public void editedContactWithARequiredCustomFieldIsSavedOnTheServer() {
        // From here on, the server rejects a contact whose custom2 field is empty.
        host.server.requireCustomField("custom2", true);
        ContactDetailsActivity details = openContact(host.signIn(), "Maria Garcia");
        details.findViewById(R.id.item_contact_detail_edit).performClick();
        ContactDetailsEditActivity edit = host.waitForScreen(ContactDetailsEditActivity.class);
        // The edit screen opens already filled with the contact's saved fields.
        assertEquals("Maria", field(edit, R.id.contact_detail_edit_first_name).getText());
        // Only the city changes, and custom2 stays empty, so this first save must be refused.
        field(edit, R.id.contact_detail_edit_city).setText("Seattle");

        edit.findViewById(R.id.item_contact_details_edit_save).performClick();
        host.idle();
        // The error names the field by its label, and custom2 is shown as Birthday on the details
        // screen.
        assertTrue(TestHost.texts(edit).toString(), TestHost.texts(edit).contains("Birthday is not valid"));
        // The city is still JSON null on the server, which shows the refused save changed nothing
        // there.
        assertTrue(serverContact("+12065550142").get("city").isJsonNull());

        // Fills the required field with a date, which makes the same save valid.
        field(edit, R.id.contact_detail_edit_field_2).setText("1990-04-01");
        edit.findViewById(R.id.item_contact_details_edit_save).performClick();
        // A successful save closes the edit screen and returns to the very same details instance.
        host.waitFor("details again", () -> host.top() == details);
        // The server write may land after the screen change, so the test waits for it instead of
        // reading at once.
        host.waitFor("saved on the server", () -> !serverContact("+12065550142").get("city").isJsonNull());
        assertEquals("1990-04-01", serverContact("+12065550142").get("custom2").getAsString());
        // The details screen shows the new city, the date and its label without being reopened.
        assertTrue(TestHost.texts(details).toString(), TestHost.texts(details).containsAll(List.of("Seattle", "1990-04-01", "Birthday")));
    }

    @Test
    public void addingDetailsToAnUnnamedNumberShowsTheErrorsOfInvalidFields() {
        host.server.deliverInbound(2001, "+12065550123", "Do you have time on Friday?");
        // A number with no contact name is listed under its formatted number.
        ContactDetailsActivity details = openContact(host.signIn(), "(206) 555-0123");
        // An unnamed number offers add-details instead of edit, and it opens the same edit screen.
        details.findViewById(R.id.item_contact_detail_add_details).performClick();
        ContactDetailsEditActivity edit = host.waitForScreen(ContactDetailsEditActivity.class);
        // First name is left empty while the email has nothing after @ and the postal code has
        // only four digits, so three fields are invalid at once.
        field(edit, R.id.contact_detail_edit_last_name).setText("Novak");
        field(edit, R.id.contact_detail_edit_email).setText("eva@");
        field(edit, R.id.contact_detail_edit_postal_code).setText("9810");

        edit.findViewById(R.id.item_contact_details_edit_save).performClick();
        host.idle();
        // All three error labels must show together after a single save, not one per attempt.
        assertTrue(TestHost.texts(edit).toString(), TestHost.texts(edit).containsAll(List.of(
                host.app.getString(R.string.contact_first_name_error_label),
                host.app.getString(R.string.contact_email_error_label),
                host.app.getString(R.string.contact_postal_code_error_label))));

        field(edit, R.id.contact_detail_edit_first_name).setText("Eva");
        field(edit, R.id.contact_detail_edit_email).setText("eva@example.org");
        // The nine-digit form with a hyphen is accepted as a postal code.
        field(edit, R.id.contact_detail_edit_postal_code).setText("98101-1234");
        edit.findViewById(R.id.item_contact_details_edit_save).performClick();
        // firstName stays JSON null on the server until the save arrives, so it serves as the
        // marker for the write.
        host.waitFor("saved on the server", () -> !serverContact("+12065550123").get("firstName").isJsonNull());
        JsonObject saved = serverContact("+12065550123");
        // The postal code field is stored on the server under the key zipcode.
        assertEquals(List.of("Eva", "Novak", "eva@example.org", "98101-1234"), List.of(saved.get("firstName").getAsString(),
                saved.get("lastName").getAsString(), saved.get("email").getAsString(), saved.get("zipcode").getAsString()));
        host.waitFor("details again", () -> host.top() == details);
        assertTrue(TestHost.texts(details).toString(), TestHost.texts(details).containsAll(List.of("Eva Novak", "eva@example.org")));
    }

    @Test
    public void groupDetailsShowTheMembersAndOpenAMember() {
        // A message to the group puts its conversation in the list so it can be opened.
        host.server.sendToGroup(6001, "Book club meets Thursday");
        GroupDetailsActivity group = openGroup(host.signIn());
        // The group header shows the group's name and its member count.
        assertTrue(TestHost.texts(group).toString(), TestHost.texts(group).containsAll(List.of("Book club", "2 members")));
        // Only waits until the first member's row is present; it is not tapped.
        rowWith(group, R.id.group_members_list, "Maria Garcia");
        // Tapping a member row opens the contact details screen for that member.
        rowWith(group, R.id.group_members_list, "Priya Shah").performClick();
        ContactDetailsActivity details = host.waitForScreen(ContactDetailsActivity.class);
        // The member's details include the formatted number and the tag shown on the contact.
        assertTrue(TestHost.texts(details).toString(), TestHost.texts(details).containsAll(List.of("Priya Shah", "(425) 555-0190", "VIP")));
    }

    @Test
    public void renamedGroupIsSavedWithItsMembers() {
        host.server.sendToGroup(6001, "Book club meets Thursday");
        GroupDetailsActivity group = openGroup(host.signIn());
        // The group screen reuses the contact details edit button id.
        group.findViewById(R.id.item_contact_detail_edit).performClick();
        GroupDetailsEditActivity edit = host.waitForScreen(GroupDetailsEditActivity.class);
        assertEquals("Book club", field(edit, R.id.group_name_edit).getText());
        field(edit, R.id.group_name_edit).setText("Reading circle");
        edit.findViewById(R.id.item_contact_details_edit_save).performClick();
        // Saving returns to the same group details instance, which shows the new name.
        host.waitFor("details again", () -> host.top() == group);
        assertTrue(TestHost.texts(group).toString(), TestHost.texts(group).contains("Reading circle"));
        // The server's group list holds the name first, so the test waits for that element to
        // change.
        host.waitFor("saved on the server", () -> host.server.group(6001).get(0).equals("Reading circle"));
        // The member numbers follow the name unchanged, so renaming keeps the members.
        assertEquals(List.of("Reading circle", "+12065550142", "+14255550190"), host.server.group(6001));
    }

    @Test
    public void emptyGroupNameIsRefusedAndMembersAreLeftToTheWebApp() {
        host.server.sendToGroup(6001, "Book club meets Thursday");
        openGroup(host.signIn()).findViewById(R.id.item_contact_detail_edit).performClick();
        GroupDetailsEditActivity edit = host.waitForScreen(GroupDetailsEditActivity.class);
        // An empty name must be refused on the device.
        field(edit, R.id.group_name_edit).setText("");
        edit.findViewById(R.id.item_contact_details_edit_save).performClick();
        host.idle();
        // The edit screen stays open after the refused save.
        assertFalse(edit.isFinishing());
        assertTrue(TestHost.texts(edit).toString(), TestHost.texts(edit).contains(host.app.getString(R.string.group_name_error_label)));
        // The server still holds the old name.
        assertEquals("Book club", host.server.group(6001).get(0));

        // The edit screen holds no member controls, only this text with a link.
        TextView link = edit.findViewById(R.id.edit_group_text_link);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        // Clicking the link's first span starts a view intent to the server's root page.
        spans[0].onClick(link);
        Intent web = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:18080/", web.getDataString());
    }

    @Test
    public void pickALineAfterLoginThenSwitchLinesFromTheConversationList() {
        // Launches without signIn, so the login form is filled in by hand and the line picker
        // appears after it.
        host.launch();
        host.typeLogin("jamie@example.com", "texter123");
        LineSwitcherActivity picker = host.waitForScreen(LineSwitcherActivity.class);
        rowWith(picker, R.id.line_switcher_recyclerview, "Sales Team").performClick();
        ConversationsActivity sales = host.waitForScreen(ConversationsActivity.class);
        // Picking the row saves its line id as the active line in SessionSaver: 2003 for this row.
        assertEquals(2003L, (long) SessionSaver.getInstance(host.app).getActiveLine());
        assertTrue(TestHost.texts(sales).toString(), TestHost.texts(sales).contains("Sales Team"));

        // Tapping the list header's click area opens the same line switcher again.
        sales.findViewById(R.id.click_area).performClick();
        LineSwitcherActivity switcher = host.waitForScreen(LineSwitcherActivity.class);
        View support = rowWith(switcher, R.id.line_switcher_recyclerview, "Support Desk");
        // The other line's unread count shows as a separate "1" text in its row. texts() compares
        // whole strings, so "1" must be a whole view text.
        host.waitFor("unread badge", () -> texts(support).contains("1"));
        // The active line's own row shows no unread count.
        assertFalse(texts(rowWith(switcher, R.id.line_switcher_recyclerview, "Sales Team")).contains("1"));
        support.performClick();
        // Switching lines opens a new ConversationsActivity, not the earlier one.
        host.waitFor("list of the support line", () -> host.top() instanceof ConversationsActivity && host.top() != sales);
        assertEquals(2002L, (long) SessionSaver.getInstance(host.app).getActiveLine());
        // This row is expected only on the second line, which shows that the list shows that
        // line's conversations.
        rowWith(host.top(), R.id.conversations_recycler_view, "Chris Wong");
    }

    @Test
    public void settingsOpenSupportMailTermsAndPrivacy() throws Exception {
        // The list is kept so Settings can be opened from it three times.
        Activity list = host.signIn();
        SettingsActivity settings = openSettings(list);
        // The version is shown as the label followed by the version name.
        assertTrue(TestHost.texts(settings).toString(), TestHost.texts(settings).contains(host.app.getString(R.string.version_label) + " 2.41.00"));
        settings.findViewById(R.id.email_support_view).performClick();
        // The support mail is wrapped in a chooser like the other outgoing actions, so the send
        // intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(host.app.getString(R.string.support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Settings closes itself after handing off the mail, which is why it is opened again for
        // each link.
        assertTrue(settings.isFinishing());
        // Lets the finishing screen go before the list opens Settings again.
        host.idle();

        settings = openSettings(list);
        settings.findViewById(R.id.terms_of_use_view).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://localhost:18080/terms", terms.getDataString());
        // Fetches the linked page from the local server to prove the link points to a real page.
        assertTrue(page(terms.getDataString()).contains("<title>Terms of Use</title>"));
        host.idle();

        settings = openSettings(list);
        settings.findViewById(R.id.privacy_policy_view).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:18080/privacy", privacy.getDataString());
        assertTrue(page(privacy.getDataString()).contains("<title>Privacy Policy</title>"));
    }

    /** The page the browser gets for the link; it must be found. */
    private static String page(String url) throws Exception {
        // A plain HTTP request to the URL from the intent; a status other than 200 fails the test
        // before the body is read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        // readAllBytes reads the whole body, which is then decoded as UTF-8 to search for the
        // title tag.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ---- what a user taps on the way ----

    private MessagesActivity openConversation(Activity list, String name) {
        // rowWith waits until the row with this name is laid out before tapping it.
        rowWith(list, R.id.conversations_recycler_view, name).performClick();
        return host.waitForScreen(MessagesActivity.class);
    }

    private ContactDetailsActivity openContact(Activity list, String name) {
        // The contact card header of a conversation leads to that contact's details.
        openConversation(list, name).findViewById(R.id.contact_card_header).performClick();
        return host.waitForScreen(ContactDetailsActivity.class);
    }

    private GroupDetailsActivity openGroup(Activity list) {
        // The same header on a group conversation leads to the group details instead.
        openConversation(list, "Book club").findViewById(R.id.contact_card_header).performClick();
        return host.waitForScreen(GroupDetailsActivity.class);
    }

    private SettingsActivity openSettings(Activity list) {
        // The header menu is an AlertDialog; the test waits until the latest one is showing before
        // clicking.
        list.findViewById(R.id.header_contact_menu).performClick();
        host.waitFor("menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Position 1 of that menu list is taken to be Settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return host.waitForScreen(SettingsActivity.class);
    }

    /** A view of the contact bottom sheet once it shows. */
    private View sheet(FragmentActivity screen, int id) {
        // The sheet is a DialogFragment found by its tag, and it may be added only after the tap's
        // work has run, hence the wait.
        host.waitFor("contact menu", () -> screen.getSupportFragmentManager().findFragmentByTag("contact_bottom_menu") != null);
        // Items live in the fragment's dialog window, not in the activity's view tree.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("contact_bottom_menu")).getDialog().findViewById(id);
    }

    /** The row of a list that shows the text, once it does. */
    private View rowWith(Activity screen, int listId, String text) {
        // A one-element array, because the lambda cannot assign a local variable but can fill an
        // array slot.
        View[] found = new View[1];
        host.waitFor(text, () -> {
            RecyclerView list = screen.findViewById(listId);
            // Only children that are currently laid out are searched, not every item in the
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                // List contains compares whole strings, so the text must equal one view's whole
                // text.
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // Returns the row that made the wait condition true.
        return found[0];
    }

    /** The text view showing the text, once it shows. */
    private TextView textView(View root, String text) {
        // The tree is searched once inside the wait and again to return the view.
        host.waitFor(text, () -> findText(root, text) != null);
        return findText(root, text);
    }

    private static TextView findText(View v, String text) {
        // contentEquals compares the characters of any CharSequence, so a spanned, linked body
        // still matches plain text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        // The instanceof check in the loop condition stops the loop at once for a leaf view. The
        // search is depth-first, and the first match in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with all of its children, whether it is
        // GONE or INVISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are left out, so blank labels do not appear in failure messages.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static ValdetecEditText field(Activity screen, int id) {
        // findViewById infers the return type, so a view of another class at this id throws
        // ClassCastException here.
        return screen.findViewById(id);
    }

    private JsonObject serverContact(String number) {
        // Every test here looks contacts up on the server under the same first argument, 2001,
        // that the deliveries use.
        return host.server.contact(2001, number);
    }
}
