/*
 * Main conversation list screen, which can also be launched from a notification. onCreate decrypts
 * optional extras, records analytics for the "message not sent" and "push received" cases, and on
 * a fresh start with a conversation fingerprint opens that conversation's messages screen via
 * ActivityHelper. It then adds the account card, list and phone-notification fragments, but only
 * on a fresh start with an active account; without one it publishes a logout instead. Each time
 * the screen resumes, onPostResume resets the stored conversation preferences and publishes the
 * received-intent and unread-count topics.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.fragments.AccountContactCardFragment;
import com.valdetec.texter.activities.main.v2.fragments.ConversationsListFragment;
import com.valdetec.texter.activities.main.v2.fragments.PhoneNotificationFragment;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.SessionSaver;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class ConversationsActivity extends AbstractRoboFragmentActivity {

	private static final String TAG = ConversationsActivity.class.getSimpleName();

    @Inject
    @Singleton
    @Named("conversationLocalController")
    private ConversationLocalController conversationLocalController;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_conversations_view);

        String fingerprint = null;
        // Stays -1 when there are no extras, matching the default passed to decryptLong below.
        long messageId = -1L;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fingerprint = Cryptographer.getInstance().staticDecrypt(bundle.getString("EXTRA_CONVERSATION_FINGERPRINT"));

            boolean isNotSendMessage = Cryptographer.getInstance().decryptBoolean(bundle.getString("EXTRA_MESSAGE_NOT_SENT"));
            if (isNotSendMessage) {
                firebaseAnalyticsLogEvent(TAG, "Notification__MessageNotSent_Tap");
            }

            boolean isPushReceived = Cryptographer.getInstance().decryptBoolean(bundle.getString("EXTRA_MESSAGE_PUSH_RECEIVED"));
            if (isPushReceived) {
                firebaseAnalyticsLogEvent(TAG, "Notification__Push_NewMessage_Tap");
            }

            messageId = Cryptographer.getInstance().decryptLong(bundle.getString("EXTRA_MESSAGE_ID"), -1L);
        }

        // The savedInstanceState check stops a recreated activity, for example after rotation,
        // from opening the messages screen a second time.
        if (fingerprint != null && savedInstanceState == null) {
            try {
                Conversation conversation = conversationLocalController.getConversationByFingerprint(fingerprint);
                if (conversation != null) {
                    ActivityHelper.openMessagesActivity(this, conversation.lastContactFirstName, conversation.lastContactLastName,
                            conversation.groupName, conversation.commaDelimitedContactList, conversation.contacts,
                            conversation.address, conversation.fingerprint, conversation.getId(), true, messageId);
                }

            } catch (IOException e) {
                // A lookup failure is only logged; the list screen still loads.
                Log.e(TAG, "error", e);
            }
        }

        // Fragments are added only on first creation because the FragmentManager restores them on
        // recreation, and adding them again would duplicate them. Through short-circuiting,
        // initData and its possible logout run only on that first creation.
        if (savedInstanceState == null && initData()) {
			initFragments();
		}

        // The event bundle carries the current unread count and total conversation count from the
        // controller.
        firebaseAnalyticsLogEvent(TAG, "ConversationList__View",
                AnalyticsHelper.createBundleConversationListView(conversationLocalController.getUnreadCount(), conversationLocalController.getConversationsCount()));

        publish("/configure/capabilities/signature");
	}

	/**
	 * Returns true only when SessionSaver reports an active account; otherwise it publishes a
	 * logout and returns false so no fragments are added.
	 */
	private boolean initData() {
		SessionSaver sessionSaver = SessionSaver.getInstance(ConversationsActivity.this);
		if (sessionSaver.isActiveAccountExists()) {
			return true;
		} else {
			Log.e(TAG, "initData found no active account, so logging user out...");
			logout();
			return false;
		}
	}

	private void logout() {
		Log.d(TAG, "No active Account - Logout");
		publish("/account/logout");
	}

	/**
	 * All three fragments go into one transaction. The phone notification fragment has no
	 * container, so it is added without a view, and each tag is the class's simple name so the
	 * fragments can be found by tag later.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment accountFragment = AccountContactCardFragment.newInstance();
		ft.add(R.id.main_conversations_contact_card_wrapper, accountFragment, AccountContactCardFragment.class.getSimpleName());

        Fragment conversationsListFragment = ConversationsListFragment.newInstance();
		ft.add(R.id.conversations_list_container, conversationsListFragment, ConversationsListFragment.class.getSimpleName());

        Fragment phoneNotificationFragment = new PhoneNotificationFragment();
        ft.add(phoneNotificationFragment, PhoneNotificationFragment.class.getSimpleName());

		ft.commit();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

        // Runs before the topics are published. Storing null through putString removes the
        // CONTACT_ADDRESS and CONVERSATION_FINGERPRINT keys, while CONVERSATION_ID is reset to the
        // encrypted string "0".
        clearConversationPreferences();
		publish("/intent/received/com.valdetec.texter.gcm.intent.RECEIVED");
		publish("/account/message/unreadcount");
		showBannerIfNoConnection();
	}

    private void clearConversationPreferences() {
        SharedPreferences conversationPreferences = getSharedPreferences("convers_data", MODE_PRIVATE);
        SharedPreferences.Editor conversationPrefEdit = conversationPreferences.edit();
        conversationPrefEdit.putString("CONTACT_ADDRESS", null);
        conversationPrefEdit.putString("CONVERSATION_FINGERPRINT", null);
        conversationPrefEdit.putString("CONVERSATION_ID", Cryptographer.getInstance().staticEncrypt(String.valueOf(0L)));
        conversationPrefEdit.apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key records an event, finishes the activity and returns true, so the default
        // back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            firebaseAnalyticsLogEvent(TAG, "ConversationList__Back_Tap");
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
