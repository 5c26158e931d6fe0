/*
 * Robolectric tests that drive the texter app through its screens against the backend server that
 * TestHost starts, checking template and translation features. Each test gets a fresh TestHost,
 * signs in, then finds and taps views by their visible text and polls with waitFor until the
 * background work, the server and the main looper bring the expected screen or database state.
 * translatedConversation builds on openConversation, which builds on tap and find. The type helper
 * advances the main looper's clock so that work posted with a delay after typing runs before the
 * test checks the result.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdetec.texter.activities.main.v2.LineSwitcherActivity;
import com.valdetec.texter.activities.main.v2.TemplatesActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessageTranslatorActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import valdetec.mobile.database.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTranslationTest {

    /**
     * One host per test: created before each test and stopped after it, so no screens, threads or
     * singletons carry over.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        // stop waits for the app's threads, destroys the screens and the service, stops the server
        // and clears the in-memory singletons; the next test relies on this.
        host.stop();
    }

    @Test
    public void loginSyncsTemplatesLanguagesAndCustomFieldLabels() {
        host.signIn();
        host.waitFor("synced data", () -> db().selectTemplatesByLine("2001").executeAsList().size() == 2
                && db().selectAllTranslationLanguages().executeAsList().size() == 3
                && db().selectAllCustomFieldsCustomizations().executeAsList().size() == 2);
        // Tapping the line's name opens the line switcher; picking the second line must sync that
        // line's own template.
        tap(host.top(), "Alex");
        tap(host.waitForScreen(LineSwitcherActivity.class), "Second");
        host.waitFor("line 2004 templates", () -> db().selectTemplatesByLine("2004").executeAsList().size() == 1);
    }

    @Test
    public void templateIsInsertedInTheComposer() {
        host.signIn();
        Activity conversation = openConversation("Maria");
        // The templates button opens the template list; the tapped template's text is then
        // expected in the conversation's editor, which is checked by polling.
        conversation.findViewById(R.id.item_composer_templates).performClick();
        Activity templates = host.waitForScreen(TemplatesActivity.class);
        host.waitFor("templates listed", () -> TestHost.texts(templates).contains("Hours"));
        tap(templates, "Hours");
        EditText editor = conversation.findViewById(R.id.item_composer_editor);
        host.waitFor("template in the editor", () -> editor.getText().toString().equals("We are open 9am-5pm, Monday to Friday."));
    }

    @Test
    public void translationShowsIncomingMessagesTranslated() {
        host.signIn();
        Activity conversation = translatedConversation();
        assertTrue(TestHost.texts(conversation).contains("Translated from Spanish"));
    }

    @Test
    public void translatedMessageIsSentWithTheOriginal() {
        host.signIn();
        translatedConversation().findViewById(R.id.item_composer_translate_button).performClick();
        Activity translator = host.waitForScreen(MessageTranslatorActivity.class);
        type(translator, "Thanks for the appointment tomorrow");
        TextView translation = translator.findViewById(R.id.item_translator_message_translation_view);
        // The translation view holds the translated text, a blank line and then the label naming
        // the target language.
        host.waitFor("translation", () -> translation.getText().toString().equals("Gracias por la cita mañana\n\nTranslated to Spanish"));
        assertEquals(1, ((ViewGroup) translator.findViewById(R.id.translated_message_wrapper)).getChildCount());
        View send = translator.findViewById(R.id.item_composer_send);
        // Send is polled rather than clicked at once, because it may only enable after the
        // translation arrives.
        host.waitFor("send enabled", send::isEnabled);
        send.performClick();
        host.waitFor("both sent", () -> host.server.messages(2001).stream().map(m -> m.get("body").getAsString())
                .filter(b -> b.startsWith("Thanks for the appointment tomorrow") || b.startsWith("Gracias por la cita mañana")).count() == 2);
    }

    @Test
    public void leavingTheTranslatorRightAfterTypingKeepsTheConversationOpen() throws InterruptedException {
        host.signIn();
        translatedConversation().findViewById(R.id.item_composer_translate_button).performClick();
        Activity translator = host.waitForScreen(MessageTranslatorActivity.class);
        ((EditText) translator.findViewById(R.id.item_composer_editor)).setText("Thanks");
        translator.onBackPressed();
        // Running the looper here lets the back press finish the translator, and TestHost destroys
        // it before the delayed request comes due.
        host.idle();
        // The translation that typing asked for comes due after the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Neither the late request nor its answer may close or replace the conversation.
        assertEquals(MessagesActivity.class, host.top().getClass());

        // Leaving while a translation is on its way: its answer comes after the screen is gone.
        host.top().findViewById(R.id.item_composer_translate_button).performClick();
        translator = host.waitForScreen(MessageTranslatorActivity.class);
        // The server holds its translation answers until released, so the answer is still pending
        // when the translator is gone.
        host.server.holdTranslations(true);
        type(translator, "Thanks");
        translator.onBackPressed();
        host.idle();
        host.server.holdTranslations(false);
        // A real sleep lets the server thread send the released answer; the following idle runs
        // whatever the app posted to the main looper in reply.
        Thread.sleep(500);
        host.idle();
        assertEquals(MessagesActivity.class, host.top().getClass());
    }

    @Test
    public void failedTranslationShowsItsError() {
        host.signIn();
        translatedConversation().findViewById(R.id.item_composer_translate_button).performClick();
        Activity translator = host.waitForScreen(MessageTranslatorActivity.class);
        // The translator is taken down before typing, so the request made after the pause fails.
        host.server.translatorDown(true);
        type(translator, "Thanks for the appointment tomorrow");
        TextView banner = translator.findViewById(R.id.translator_error_banner);
        host.waitFor("error banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(translator.getString(R.string.translation_failed_text), banner.getText().toString());
        // A failed translation leaves nothing to send, so send stays disabled.
        assertFalse(translator.findViewById(R.id.item_composer_send).isEnabled());
    }

    @Test
    public void aFieldFilledWithAnAccentedValueCountsItsBytes() {
        host.signIn();
        Activity conversation = translatedConversation();
        EditText editor = conversation.findViewById(R.id.item_composer_editor);
        TextView counter = conversation.findViewById(R.id.item_composer_counter);
        // The user's job title is "Dueño": six bytes, whether typed or filled in.
        editor.setText("Dueño");
        host.idle();
        String typed = counter.getText().toString();
        // The bracketed field is filled in with the user's job title, so the counter must show the
        // same value as for the typed text.
        editor.setText("[My Job Title]");
        host.idle();
        assertEquals(typed, counter.getText().toString());

        conversation.findViewById(R.id.item_composer_translate_button).performClick();
        Activity translator = host.waitForScreen(MessageTranslatorActivity.class);
        TextView words = translator.findViewById(R.id.item_composer_word_count);
        // The translator's word count must likewise match for the typed value and the filled-in
        // field.
        type(translator, "Dueño");
        typed = words.getText().toString();
        type(translator, "[My Job Title]");
        assertEquals(typed, words.getText().toString());
    }

    /** Maria's conversation with translation turned on and her Spanish message shown in English. */
    private Activity translatedConversation() {
        Activity conversation = openConversation("Maria");
        View globe = conversation.findViewById(R.id.item_composer_translate);
        host.waitFor("globe shown", () -> globe.getVisibility() == View.VISIBLE && globe.isEnabled());
        globe.performClick();
        host.waitFor("translated message", () -> TestHost.texts(conversation).contains("Hello! Thanks for the appointment of tomorrow"));
        return conversation;
    }

    /** Types into the translator's composer and pauses, as a user does before the translation is asked for. */
    private void type(Activity translator, String text) {
        EditText editor = translator.findViewById(R.id.item_composer_editor);
        editor.setText(text);
        // idleFor moves the looper's clock forward 500 ms, so messages posted with up to that
        // delay after the text changed run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Activity openConversation(String name) {
        // Matches any visible text containing the name, since a conversation row may show more
        // than the name.
        host.waitFor("conversation " + name, () -> TestHost.texts(host.top()).stream().anyMatch(t -> t.contains(name)));
        tap(host.top(), name);
        return host.waitForScreen(MessagesActivity.class);
    }

    /** Taps the row or button that shows the text. */
    private void tap(Activity screen, String text) {
        // The text may only appear once data loads, so the view is waited for; it is looked up
        // again because the condition keeps no result.
        host.waitFor(text, () -> find(screen.getWindow().getDecorView(), text) != null);
        View v = find(screen.getWindow().getDecorView(), text);
        // The matching text view inside a row is often not clickable itself, so parents are
        // climbed up to the clickable row or button.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idling opens any activity the click started and destroys any that finished.
        host.idle();
    }

    private static View find(View v, String text) {
        // Views that are not VISIBLE are skipped together with their whole subtree, so hidden text
        // is never tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first in child order: the first text view whose text contains the string wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static com.valdetec.db.MobileSDKDatabaseQueries db() {
        // Reads from the DatabaseManager singleton, which TestHost's endProcess resets after each
        // test.
        return DatabaseManager.INSTANCE.getDbQuery();
    }
}
