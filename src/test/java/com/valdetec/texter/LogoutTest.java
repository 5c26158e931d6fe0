/*
 * Checks two ways a session ends. In one the user confirms sign-out from the header menu. In the
 * other the app signs itself out after the server revokes its tokens. Both tests must end on the
 * login screen with SessionSaver reporting no active account.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.LineSwitcherActivity;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.util.SessionSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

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
    public void signOutFromTheHeaderMenuAfterConfirmingShowsTheLoginScreen() {
        ConversationsActivity list = host.signIn();
        list.findViewById(R.id.header_contact_menu).performClick();
        host.idle();
        // The header menu is an item-list dialog in which item 2 signs out, and it asks for
        // confirmation in a second dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.logout_confirm_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(LoginActivity.class);
        assertFalse(SessionSaver.getInstance(host.app).isActiveAccountExists());
    }

    @Test
    public void unauthorizedAfterAFailedRefreshSignsOut() {
        host.launch();
        host.typeLogin("jamie@example.com", "texter123");
        LineSwitcherActivity picker = host.waitForScreen(LineSwitcherActivity.class);
        RecyclerView lines = picker.findViewById(R.id.line_switcher_recyclerview);
        host.waitFor("the lines", () -> lines.getChildCount() == 2);
        // Tokens are revoked only after the picker has loaded its lines, so the refusal hits the
        // line selection that follows.
        host.server.revokeTokens();
        lines.getChildAt(0).performClick();
        host.waitForScreen(LoginActivity.class);
        assertFalse(SessionSaver.getInstance(host.app).isActiveAccountExists());
    }
}
