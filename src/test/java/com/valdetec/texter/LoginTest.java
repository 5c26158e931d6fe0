/*
 * Drives the login screen end to end under Robolectric. Each test starts a fresh TestHost in setUp
 * and stops it in tearDown. In between it launches the app, types credentials and waits for the
 * screen or alert the outcome should produce. Results are read from SessionSaver's stored phone
 * number and active line, from the title and message of the latest AlertDialog shadow, and from
 * the intents collected in host.outside when a page opens outside the app. The SSO and
 * password-reset tests also fetch those pages with plain HttpURLConnection, playing the browser,
 * and hand any redirect back to the app as a VIEW intent.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;

import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.activities.main.v2.LineSwitcherActivity;
import com.valdetec.texter.skin.ValdetecEditText;

import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.util.SessionSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Replaced in every setUp, so each test runs against the host it started itself.
     */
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
    public void passwordLoginOpensTheConversationList() {
        // signIn performs the whole password login; the session then stores the phone number as
        // bare digits.
        host.signIn();
        assertEquals("2065550100", SessionSaver.getInstance(host.app).getPhoneNumber());
    }

    @Test
    public void userNameAtPhoneNumberLogsIn() {
        host.launch();
        // A user name joined to a phone number by '@' is accepted as a login; success is judged by
        // the active line stored once the conversations screen appears.
        host.typeLogin("jordan@2065550100", "texter123");
        host.waitForScreen(ConversationsActivity.class);
        assertEquals(2001L, (long) SessionSaver.getInstance(host.app).getActiveLine());
    }

    @Test
    public void savedAccountLogsInByItselfOnTheNextStart() throws Exception {
        host.signIn();
        // The second launch comes after restartProcess, so the login must come from what signIn
        // left stored.
        host.restartProcess();
        host.launch();
        // Waiting for either screen means a fall back to LoginActivity fails the assert below at
        // once instead of timing out.
        host.waitFor("a screen after the launcher", () -> host.top() instanceof ConversationsActivity || host.top() instanceof LoginActivity);
        assertTrue(host.top() instanceof ConversationsActivity);
        // A contact from the account's list must also appear, so the restored session has to fetch
        // conversations, not just reach the screen.
        host.waitFor("the conversations", () -> TestHost.texts(host.top()).contains("Maria Garcia"));
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedDialog() {
        host.launch();
        // Valid number with a wrong password; title and message are compared with the app's own
        // string resources.
        host.typeLogin("2065550100", "wrong");
        AlertDialog dialog = waitForAlert();
        assertEquals(host.app.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        assertEquals(host.app.getString(R.string.login_authentication_failure_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void emptyLoginOrPasswordShowsItsAlert() {
        host.launch();
        // Tapping Next with both fields empty gives the phone-or-username alert.
        host.waitForScreen(LoginActivity.class).findViewById(R.id.loginpage_next_button).performClick();
        assertEquals(host.app.getString(R.string.please_enter_a_valid_phone_number_or_username), shadowOf(waitForAlert()).getMessage().toString());
        // Clears the recorded dialogs, so waitForAlert below cannot return the first alert, which
        // would otherwise still be the latest.
        ShadowAlertDialog.reset();
        // A number with an empty password gives a different message.
        host.typeLogin("2065550100", "");
        assertEquals(host.app.getString(R.string.please_check_your_login_info), shadowOf(waitForAlert()).getMessage().toString());
    }

    @Test
    public void emailLoginThroughAuth0WithSeveralLinesOpensTheLinePickerFirst() {
        host.launch();
        // An email address takes the Auth0 path; this account has two lines, so the line picker
        // opens before the conversations.
        host.typeLogin("jamie@example.com", "texter123");
        LineSwitcherActivity picker = host.waitForScreen(LineSwitcherActivity.class);
        RecyclerView lines = picker.findViewById(R.id.line_switcher_recyclerview);
        // The picker fills its RecyclerView asynchronously; clicking before both rows are bound
        // would find no child at index 1.
        host.waitFor("both lines", () -> lines.getChildCount() == 2);
        // Picking the second row must make its line, 2003, the active one.
        lines.getChildAt(1).performClick();
        host.waitForScreen(ConversationsActivity.class);
        assertEquals(2003L, (long) SessionSaver.getInstance(host.app).getActiveLine());
    }

    @Test
    public void ssoLoginRunsTheWebLoginAndFinishesWithItsToken() throws Exception {
        host.launch();
        LoginActivity screen = host.waitForScreen(LoginActivity.class);
        ((ValdetecEditText) screen.findViewById(R.id.loginpage_mobilenumber_input)).setText("sam@sso.example.com");
        screen.findViewById(R.id.loginpage_next_button).performClick();
        // Next with an SSO email and no password starts the SSO check; the stored SSO email shows
        // that check has finished.
        host.waitFor("the SSO check", () -> SessionSaver.getInstance(host.app).getSSOEmail() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the pause before the browser opens
        host.waitFor("the browser", () -> !host.outside.isEmpty());
        // The authorize request leaves the app as an intent captured in host.outside; its
        // connection parameter names the SSO connection.
        Uri authorize = host.outside.get(0).getData();
        assertEquals("example-sso", authorize.getQueryParameter("connection"));

        // The browser: the sign-in page, its form sent, and the redirect handed back to the app.
        String page = new String(http("GET", authorize.toString(), null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Rebuilds the sign-in form by hand: the credentials, already URL-encoded ('@' as %40),
        // plus every hidden input found on the page.
        StringBuilder form = new StringBuilder("username=sam%40sso.example.com&password=texter123");
        // Captures the name and value of each hidden input. Values are HTML-escaped in the page,
        // so they are unescaped with Html.fromHtml and then URL-encoded; for example &amp; becomes
        // & and then %26.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(Html.fromHtml(hidden.group(2), 0).toString(), StandardCharsets.UTF_8));
        }
        // Redirects are not followed (see http), so the 302 and its Location header can be read
        // here.
        HttpURLConnection post = http("POST", "http://localhost:" + TestHost.PORT + "/authorize", form.toString());
        assertEquals(302, post.getResponseCode());
        // Hands the redirect URL to the app as a browsable VIEW intent, as a browser returning
        // from the sign-in page would.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE));

        host.waitForScreen(ConversationsActivity.class);
        assertEquals(2002L, (long) SessionSaver.getInstance(host.app).getActiveLine());
    }

    @Test
    public void forgotAndExpiredPasswordOpenTheirPages() throws Exception {
        host.launch();
        LoginActivity screen = host.waitForScreen(LoginActivity.class);
        ((ValdetecEditText) screen.findViewById(R.id.loginpage_mobilenumber_input)).setText("2065550100");
        // Forgot password uses the number already typed into the field and opens its page as the
        // first outside intent.
        screen.findViewById(R.id.loginpage_forgot_password).performClick();
        host.idle();
        assertEquals("http://localhost:18080/password/forgot?mobileNumber=2065550100", host.outside.get(0).getDataString());
        HttpURLConnection forgot = http("GET", host.outside.get(0).getDataString(), null);
        assertEquals(200, forgot.getResponseCode());
        assertTrue(new String(forgot.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Set Password"));

        // This account's password is expired, so login ends in an alert whose positive button
        // opens the reset page as the second outside intent.
        host.typeLogin("2065550188", "oldpass1");
        AlertDialog dialog = waitForAlert();
        assertEquals(host.app.getString(R.string.password_expired), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Uri reset = host.outside.get(1).getData();
        assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
        HttpURLConnection page = http("GET", reset.toString(), null);
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Set Password"));
    }

    /**
     * Returns an unsent connection; a GET goes out when the caller reads the response code or
     * stream. A non-null form turns on output and writes it as url-encoded UTF-8. Redirects are
     * left to the caller.
     */
    private static HttpURLConnection http(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private AlertDialog waitForAlert() {
        // ShadowAlertDialog keeps the last dialog until reset, so the wait also requires it to be
        // showing before returning it.
        host.waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
