/*
 * Shows one conversation's messages in a RecyclerView anchored to the bottom. Rows are read from
 * the local content provider in pages of STEP rows, and the list is kept current by reacting to
 * pub/sub events. onCreate reads the arguments, onCreateView builds the views and listeners, and
 * onActivityCreated restores saved state, creates every callback through initCallbacks and
 * subscribes them. The topics it subscribes depend on whether the fingerprint is blank (a new
 * conversation) or names an existing one. messageHolderList and the offset POSITION are shared by
 * both loaders: updateMessagesList prepends earlier pages, and updateMessagesListOnDeleteReceive
 * rebuilds the window from POSITION to the end. Inbound messages can be sent to a translation
 * controller whose callback writes results into the holders, while several Handlers delay
 * read-marking and session updates until onDestroy clears them.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.AttachmentsActivity;
import com.valdetec.texter.activities.main.v2.StartupActivity;
import com.valdetec.texter.activities.main.v2.adapters.CustomMessageItemClickListener;
import com.valdetec.texter.activities.main.v2.adapters.CustomMessageItemLongClickListener;
import com.valdetec.texter.activities.main.v2.adapters.MessageHolder;
import com.valdetec.texter.activities.main.v2.adapters.MessagesRecyclerViewAdapter;
import com.valdetec.texter.activities.main.v2.adapters.RecyclerViewPositionHelper;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallback;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageAttachmentLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ScheduledMessageLocalController;
import com.valdetec.texter.activities.main.v2.fragments.AbstractTexterFragment;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.ContactBottomSheetDialogFragment;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.texter.components.MessagingComponent;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.linkify.LinkClickListener;
import com.valdetec.texter.receiver.ConnectivityActionBroadcastReceiver;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.MobileSdkTranslatorHelperKt;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.StringUtil;
import com.valdetec.webclient2.ApiSettingsController;
import com.valdetec.webclient2.dto.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

import valdetec.mobile.translator.TranslatedMessage;
import valdetec.mobile.translator.TranslationController;

/**
 * Implements Observer so that a notifying Observable makes the fragment rebuild its loaded window
 * and jump to the newest message through update.
 */
public class MessagesListFragment extends AbstractTexterFragment implements Observer {

    private static final String TAG = "MessagesListFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the adapter's scheduled-message hidden
     * flag; onActivityCreated reads it back into scheduledMessageHidden. It is public, so other
     * classes can use the same key.
     */
    public static final String SCHEDULED_MESSAGE_HIDDEN = "EXTRA_SCHEDULED_MESSAGE_HIDDEN";

    /**
     * Used only by the retry listener in group conversations, to load the Conversation whose
     * contacts or addresses receive the resent message.
     */
    @Inject
    @Named("conversationLocalController")
    private ConversationLocalController conversationLocalController;

    /**
     * Supplies every attachment id of the current fingerprint when the attachments viewer is
     * opened from an image tap.
     */
    @Inject
    @Named("messageAttachmentLocalController")
    @Singleton
    private MessageAttachmentLocalController messageAttachmentLocalController;

    /**
     * Supplies the scheduled messages of a fingerprint, whose task ids become the browsable set in
     * the attachments viewer.
     */
    @Inject
    @Named("scheduledMessageLocalController")
    @Singleton
    private ScheduledMessageLocalController scheduledMessageLocalController;
    @Inject
    @Named("apiSettingsController")
    @Singleton
    private ApiSettingsController apiSettingsController;

    /**
     * Keys for the arguments that newInstance writes and onCreate reads; saved instance state uses
     * the separate "CC_" keys instead.
     */
    private static final String EXTRA_MLF_FINGERPRINT = "EXTRA_MLF_FINGERPRINT";
    private static final String EXTRA_MLF_CONVERSATION_ID = "EXTRA_MLF_CONVERSATION_ID";
    private static final String EXTRA_MLF_ISGROUP = "EXTRA_MLF_ISGROUP";
    /**
     * Holds oldPosition in saved state. It is written only when an item was clicked, so a missing
     * key restores as -1.
     */
    private static final String SAVED_POSITION = "SAVED_POSITION";
    /**
     * Saved-state key for isMarkedAsUnread, which keeps onPause from marking the conversation read
     * again after the view is recreated.
     */
    private static final String IS_MARK_AS_UNREAD = "IS_MARK_AS_UNREAD";
    /**
     * Subscribed only while the fragment was opened from a notification;
     * postPushNotificationCallback unsubscribes itself after its first run.
     */
    private static final String EVENT_SIGNAL_MESSAGE_RECEIVE = "/signal/message/receive";
    /**
     * Delay in milliseconds (2000) that the read-marking runnables wait before publishing. It is
     * static, so one value serves every instance.
     */
    private static int READ_TIMEOUT = 2000;
    private String fingerprint;
    /**
     * -1 means no conversation id. onSaveInstanceState then skips the "CC_CONVID" key, and
     * onActivityCreated restores -1 as well.
     */
    private long conversationId = -1;
    private final Handler handler = new Handler();
    private boolean isGroup;
    /**
     * Loaded holders in ascending date and id order, the same order the queries return. Both
     * loaders refill it, and it is handed to the adapter on every refresh. The delete callbacks
     * lock this list directly.
     */
    private List<MessageHolder> messageHolderList;
    /**
     * Holders built from the scheduled messages of the last load for this fingerprint. It is
     * replaced as a whole on each load and shrinks when a scheduled-message delete event arrives.
     */
    private List<MessageHolder> scheduledMessageHolderList = new ArrayList<>();
    private MessagesRecyclerViewAdapter messagesRecyclerViewAdapter;
    private RecyclerView messagesRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RecyclerViewPositionHelper recyclerViewPositionHelper;
    private CustomMessageItemClickListener customMessageItemClickListener;
    private LinkClickListener linkClickListener;
    private CustomMessageItemLongClickListener customMessageItemLongClickListener;
    private ProgressBar progressBar;
    /**
     * Adapter position of the last tapped message, or -1. When a restored value is not -1,
     * onActivityCreated reloads the window and scrolls to it instead of calling initList.
     */
    private int oldPosition = -1;
    /**
     * Offset of the first loaded row within the conversation's ordered messages. Each instance of
     * this fragment keeps its own, and each full load resets it from the current count.
     */
    private int POSITION;
    /**
     * Page size of 50 rows used in every LIMIT clause. Being static, it is shared by all
     * instances.
     */
    private static int STEP = 50;
    /**
     * Set only by the five-argument newInstance. Being static, the latest call overwrites it for
     * every instance. onActivityCreated compares it with the loaded ids to decide whether a
     * notification still has to be waited for.
     */
    private static long messageId;
    /**
     * Static flag set by both newInstance overloads. While it is true after initList, the list
     * stays hidden behind the spinner until a signal-receive event arrives.
     */
    private static boolean isFromNotification;
    /**
     * Kept apart from conversationReadHandler so that dismissCallbacks can drop pending
     * per-message and per-conversation read posts separately by handler.
     */
    private final Handler markAsReadHandler = new Handler();
    private final Handler conversationReadHandler = new Handler();

    private CustomMessageItemClickListener messageStatusRetryClickListener;
    private AbstractCallbackHandler messageDeletedCallback;
    private AbstractCallbackHandler scheduledMessageDeletedCallback;
    private AbstractCallbackHandler messageSentCallbackHandler;
    private AbstractCallbackHandler failMessageSentCallbackHandler;
    private AbstractCallbackHandler messageReceivedCallback;
    private AbstractCallbackHandler conversationReadCallback;
    private AbstractCallbackHandler messageUnreadCallback;
    private AbstractCallbackHandler messageReadCallback;
    private AbstractCallback conversationCreatedCallbackHandler;
    private AbstractCallbackHandler firstPartMessageLoadingCallbackHandler;
    private AbstractCallbackHandler messageCallback;
    private AbstractCallbackHandler doneMessageLoadingCallbackHandler;
    private AbstractCallbackHandler postPushNotificationCallback;
    private AbstractCallback skipMessagesCloudLoadingCallback;
    private AbstractCallbackHandler messagesNotLoadedCallbackHandler;
    private AbstractCallbackHandler doneAccountMessagingResend;
    private AbstractCallbackHandler doneScheduledMessageLoadingCallbackHandler;
    /**
     * Set when a cloud load fails while offline. The next link-properties change then republishes
     * the forced full load and clears it.
     */
    private boolean isNeedToWaitConnection = false;
    private ConnectivityActionBroadcastReceiver.NetworkCallback connectionStateChanged;
    private View.OnClickListener imageClickListener;
    /**
     * Keeps the conversation from being reported read more than once by the delayed runnables and
     * by onPause. connectionStateChanged sets it as soon as it posts its runnable, before that
     * runnable has run.
     */
    private boolean isConverstaionMarkedRead = false;
    /**
     * Set by messageUnreadCallback. While it is true, onPause leaves the conversation unread
     * instead of publishing a read event.
     */
    private boolean isMarkedAsUnread = false;
    /**
     * Defaults to true and is passed to the adapter together with the scheduled holders. After
     * recreation it is restored from SCHEDULED_MESSAGE_HIDDEN, which reads false when the key is
     * absent.
     */
    private boolean scheduledMessageHidden = true;
    /**
     * Lock held by the retry listener and the resend callback while they change holders and notify
     * the adapter. The delete callbacks lock messageHolderList instead of this object.
     */
    private final Object adapterSynchronizer = new Object();

    final Runnable initIsTypingRunnable = new Runnable() {
        @Override
        public void run() {
            initIsTyping();
        }
    };

    /**
     * Registered on the "typing_signal" table URI by initList and by onActivityCreated's restore
     * path, and unregistered in onDestroy. Changes the fragment caused itself are ignored.
     */
    final ContentObserver isTypingContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                initIsTyping();
            }
            super.onChange(selfChange);
        }
    };

    private Handler handlerSessionUpdate = new Handler();
    /**
     * 3000 ms is both the first delay of the API v1 polling cycle and the value it resets to.
     */
    private final long INIT_SESSION_UPDATE_DELAY = 3000L;
    //a period of waiting a new queued message in response
    private long sessionUpdateDelay = INIT_SESSION_UPDATE_DELAY;
    /** Is used in version APIv1 to create the correct responsiveness */
    private Runnable runnableCycleSessionUpdate = new Runnable() {
        // Publishes a session update, then asks sessionV1UpdateHandler to re-arm itself with
        // repeat=true, which keeps the growing delay instead of resetting it.
        public void run() {
            MessagesListFragment.this.publish("/session/update");
            MessagesListFragment.this.sessionV1UpdateHandler(true);
        }
    };
    /**
     * Carries only doubleUpdateRunnable, posted 2000 ms after each message-sent event by
     * sessionUpdateCallback.
     */
    final Handler updateHandler = new Handler();
    /** Publishes a delayed second session update */
    Runnable doubleUpdateRunnable = new Runnable() {
        public void run() {
            MessagesListFragment.this.publish("/session/update");
        }
    };
    private AbstractCallback sessionUpdateCallback;

    /**
     * Set from outside through setTranslatorState. It decides whether loaded inbound messages are
     * sent for translation and is passed to the adapter on every refresh.
     */
    private boolean isTranslatorEnabled;

    /**
     * Stores only the fingerprint and conversation id as arguments, so onCreate reads isGroup as
     * false. The notification flag goes to a static field and therefore affects any instance that
     * reaches onActivityCreated afterwards; messageId keeps whatever value it had before.
     */
    public static MessagesListFragment newInstance(String fingerprint, long conversationId,
                                                   boolean isFromNotification) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle arguments = new Bundle(3);
        arguments.putString(EXTRA_MLF_FINGERPRINT, fingerprint);
        arguments.putLong(EXTRA_MLF_CONVERSATION_ID, conversationId);

        // A static write: it changes the notification behaviour of the whole class, not just of
        // the fragment returned here.
        MessagesListFragment.isFromNotification = isFromNotification;

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Also stores isGroup in the arguments and records the notified message id in the static
     * messageId, which onActivityCreated checks against the loaded holders.
     */
    public static MessagesListFragment newInstance(String fingerprint, long conversationId,
                                                   boolean isGroup, boolean isFromNotification,
                                                   long messageId) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle arguments = new Bundle(3);
        arguments.putString(EXTRA_MLF_FINGERPRINT, fingerprint);
        arguments.putLong(EXTRA_MLF_CONVERSATION_ID, conversationId);
        arguments.putBoolean(EXTRA_MLF_ISGROUP, isGroup);

        MessagesListFragment.isFromNotification = isFromNotification;
        MessagesListFragment.messageId = messageId;

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * getArguments() is dereferenced without a null check, so the fragment must be created through
     * one of the newInstance factories. Missing values fall back to -1 for the id and false for
     * the group flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        fingerprint = arguments.getString(EXTRA_MLF_FINGERPRINT);
        conversationId = arguments.getLong(EXTRA_MLF_CONVERSATION_ID, -1);
        isGroup = arguments.getBoolean(EXTRA_MLF_ISGROUP);
    }

    /**
     * Saves under the "CC_" keys that onActivityCreated reads back. The adapter is dereferenced
     * here, so this relies on onCreateView having run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (oldPosition != -1) {
            outState.putInt(SAVED_POSITION, oldPosition);
        }
        outState.putInt("CC_POSITION", POSITION);
        outState.putBoolean(IS_MARK_AS_UNREAD, isMarkedAsUnread);
        if (conversationId != -1) {
            outState.putLong("CC_CONVID", conversationId);
        }
        outState.putString("CC_FINGERPRINT", fingerprint);
        outState.putBoolean("CC_ISGROUP", isGroup);
        outState.putBoolean(SCHEDULED_MESSAGE_HIDDEN,
                messagesRecyclerViewAdapter.getScheduledMessageHiddenState());

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout without attaching it, as onCreateView must return the view for the
        // fragment manager to attach.
        View rootView = inflater.inflate(R.layout.messages_fragment_layout, container, false);
        messagesRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_messages_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps short conversations at the bottom of the screen, with the
        // newest message nearest the input area.
        mLayoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(mLayoutManager);

        // The helper answers first- and last-visible position and item count queries for the
        // scroll listener, the receive callback and the scroll-to-bottom helpers.
        recyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(messagesRecyclerView);

        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_messages_spinner);
        // Tints the indeterminate spinner drawable with the spinner colour using MULTIPLY
        // blending.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.spinner), PorterDuff.Mode.MULTIPLY);

        // A fresh empty list on every view creation, so holders loaded for an earlier view are
        // dropped and must be reloaded.
        messageHolderList = new ArrayList<>();

        // Tap handler. A scheduled message with attachment keys opens the attachments viewer. An
        // inbound message whose translation failed is sent for translation again. Every handled
        // tap records its position for state restore.
        customMessageItemClickListener = new CustomMessageItemClickListener() {
            @Override
            public void onItemClick(View view, MessageHolder item, int position) {
                if (view == null) {
                    return;
                }
                if (item == null) {
                    return;
                }
                // A scheduled message without attachmentsKeys returns before oldPosition is
                // updated, so such taps are not remembered.
                if (item.scheduledMessage != null) {
                    if (item.scheduledMessage.attachmentsKeys == null) {
                        return;
                    }
                    openAttachmentsActivity(item.scheduledMessage.fingerprint,
                            item.scheduledMessage.taskId);
                } else {
                    final TranslatedMessage translatedMessage = item.translatedMessage;
                    // retry the translation of an inbound message that failed to translate
                    if (isTranslatorEnabled && item.type == MessageHolder.INBOUND
                            && translatedMessage != null) {
                        final Boolean success = translatedMessage.getSuccess();
                        // A null success value counts as a failure, so a translation with no
                        // outcome is retried on tap as well.
                        if (success == null || !success) {
                            translateInboundMessageForConversation(item.message);
                        }
                    }
                }
                oldPosition = position;
            }
        };

        // The tapped view's tag selects the lookup: a MessageAttachment opens the viewer at that
        // attachment id, a String is treated as an attachment key, and any other tag is ignored.
        imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (tag instanceof MessageAttachment) {
                    MessageAttachment messageAttachment = (MessageAttachment) view.getTag();
                    openAttachmentsActivityByAttachmentId(messageAttachment.getId());
                } else if (tag instanceof String) {
                    String attachmentKey = (String) tag;
                    openAttachmentsActivityByAttachmentKey(attachmentKey);
                }
            }
        };

        // Long press opens the scheduled-message sheet for scheduled items. For other messages it
        // logs an analytics event named by direction and then opens the SMS sheet.
        customMessageItemLongClickListener = new CustomMessageItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, MessageHolder item) {
                if (view == null) {
                    return;
                }
                if (item == null) {
                    return;
                }
                if (item.scheduledMessage != null) {
                    showScheduledMessageBottomSheetDialog(item);
                } else {
                    firebaseAnalyticsLogEvent(TAG,
                            item.type == MessageHolder.OUTBOUND ? "Conversation__OutboundMessage_LongPress" :
                                    "Conversation__InboundMessage_LongPress");
                    showSMSBotomSheetDialog(item);
                }
            }

        };

        // Resends a message from its status indicator. The holder is first marked QUEUED_1, saved
        // through MessagesPresenter and redrawn, and only then is the resend event published with
        // the recipients the conversation type needs.
        messageStatusRetryClickListener = new CustomMessageItemClickListener() {
            @Override
            public void onItemClick(View view, MessageHolder item, int position) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                if (view == null) {
                    return;
                }
                if (item == null) {
                    return;
                }
                if (position == -1) {
                    return;
                }
                // Messages whose status is FAILED_1 are not retried from this listener.
                if (item.message.statusCode == Message.MessageStatusCode.FAILED_1) {
                    return;
                }
                // position is used directly as an index into messageHolderList, so the adapter's
                // positions must line up with the list. The status change, the save and the redraw
                // run under one lock.
                synchronized (adapterSynchronizer) {
                    messageHolderList.get(position).message.statusCode = Message.MessageStatusCode.QUEUED_1;
                    MessagesPresenter presenter = new MessagesPresenter(context,
                            getActivityHelper().getContactNameConverter());
                    presenter.updateMessage(messageHolderList.get(position).message);

                    messagesRecyclerViewAdapter.notifyItemChanged(position);
                }

                // Group resends need every recipient. They come from the conversation's contacts
                // JSON, or from its comma-separated address field when the JSON gives no array. An
                // empty contacts array aborts the resend.
                if (isGroup) {
                    Conversation conversation = null;
                    try {
                        conversation = conversationLocalController.getConversationByFingerprint(fingerprint);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    if (conversation == null) {
                        Log.e(TAG, "Can't get conversation!");
                        return;
                    }
                    List<String> addresses = new ArrayList<>();
                    // Gson returns null for null or empty JSON, which sends control to the address
                    // fallback below.
                    Contact[] contacts = new Gson().fromJson(conversation.contacts, Contact[].class);
                    if (contacts == null) {
                        if (conversation.address != null && !conversation.address.isEmpty()) {
                            // Splitting "a,b" yields the recipients ["a","b"]. The list
                            // Arrays.asList returns has a fixed size and is only read afterwards.
                            addresses = Arrays.asList(conversation.address.split(","));
                        } else {
                            Log.e(TAG, "error: can't get address for resending!");
                            return;
                        }

                    } else if (contacts.length == 0) {
                        Log.e(TAG, "error: can't get contact for resending!");
                        return;
                    } else {
                        for (Contact contact : contacts) {
                            addresses.add(contact.getAddress());
                        }
                    }

                    // The two topics take their arguments in opposite order: for API v1 the
                    // addresses come before the message, otherwise the message comes first.
                    if (isV1(getContext())) {
                        publish("/account/message/resend", addresses, item.message);
                    } else {
                        publish("/account/messaging/group/resend", item.message, addresses);
                    }
                } else {
                    publish("/account/messaging/resend", item.message);
                }
            }
        };

        // Lower-cases the tapped URL. A URL that starts with the app's deep-link scheme is routed
        // to an activity; anything else opens the contact sheet with the URL text.
        linkClickListener = new LinkClickListener() {
            @Override
            public void onLinkClicked(String url) {
                if (url == null) {
                    return;
                }
                // The whole URL is lower-cased, including its path and query, and that lower-cased
                // form becomes the deep-link intent's data.
                final String lowerCaseUrl = url.toLowerCase();

                final boolean isDeepLink = lowerCaseUrl
                        .startsWith(getString(R.string.deep_link_scheme));

                if (isDeepLink) {
                    FragmentActivity activity = getLifecycleActivity();
                    if (activity == null) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    Uri data = Uri.parse(lowerCaseUrl);
                    intent.setData(data);

                    // StartupActivity picks the target activity for the intent. When it returns
                    // null, MessagesActivity is used.
                    Class<?> nextActivityClass = StartupActivity
                            .getNextActivityClassByIntent(TAG, activity, intent);

                    intent.setClass(activity, nextActivityClass != null ? nextActivityClass : MessagesActivity.class);
                    startActivity(intent);
                } else {
                    showContactBotomSheetDialog(url);
                }
            }
        };
        // Lazy paging: when scrolling stops with the first row visible, the previous page is
        // prepended and the view is moved so the user stays near where they were.
        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int currentTotalItemCount;
            int currentVisibleItemCount;
            int currentFirstVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                currentFirstVisibleItem = recyclerViewPositionHelper.findFirstVisibleItemPosition();
                currentVisibleItemCount = rv.getChildCount();
                currentTotalItemCount = recyclerViewPositionHelper.getItemCount();

                // All three conditions must hold: rows are on screen, scrolling has stopped, and
                // position 0 is visible.
                if ((currentVisibleItemCount > 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)
                        && (currentFirstVisibleItem == 0)) {
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showOnlySpinner();
                            // The load is posted as its own message after the spinner is shown, so
                            // it runs in a later pass of the main looper than the visibility
                            // change.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int oldCount = recyclerViewPositionHelper.getItemCount();
                                    //readme if user scrolling screen , position may be negative.
                                    POSITION -= STEP;
                                    // loads the previous page of messages
                                    updateMessagesList(false);

                                    int actualCount = recyclerViewPositionHelper.getItemCount();
                                    messagesRecyclerView.clearFocus();
                                    messagesRecyclerView.setFocusable(true);
                                    if (actualCount != oldCount) {
                                        // Keeps the earlier first row near the top. For example,
                                        // 50 rows growing to 100 with 10 visible gives 100 - 50 -
                                        // 2 + 10 = 58. A negative result is clamped to 0.
                                        int calculatedPosition =
                                                actualCount - oldCount - 2 + currentVisibleItemCount;
                                        int positionToMove = calculatedPosition >= 0 ?
                                                calculatedPosition : 0;
                                        rv.scrollToPosition(positionToMove);
                                    }
                                    hideOnlySpinner();
                                }
                            });
                        }
                    });
                }
            }
        });
        // The adapter starts empty and receives holders only through updateMessageListItems and
        // updateScheduledMessageHolderList.
        messagesRecyclerViewAdapter =
                new MessagesRecyclerViewAdapter(getContext(), new ArrayList<MessageHolder>(),
                        Glide.with(this), getActivityHelper(),
                        customMessageItemClickListener, customMessageItemLongClickListener,
                        messageStatusRetryClickListener, linkClickListener, imageClickListener,
                        isGroup);

        return rootView;
    }

    /**
     * The order matters: initCallbacks must run before registerDefaultNetworkCallback and every
     * subscribe below, because those read the callback fields it assigns. Saved values override
     * those read from the arguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean isStandardInit = true;

        if (savedInstanceState != null) {
            conversationId = savedInstanceState.getLong("CC_CONVID", -1);
            fingerprint = savedInstanceState.getString("CC_FINGERPRINT");
            isGroup = savedInstanceState.getBoolean("CC_ISGROUP", false);
            oldPosition = savedInstanceState.getInt(SAVED_POSITION, -1);
            POSITION = savedInstanceState.getInt("CC_POSITION", 0);
            isMarkedAsUnread = savedInstanceState.getBoolean(IS_MARK_AS_UNREAD, false);
            // getBoolean without a default reads false when the key is absent, unlike the field's
            // initial value of true.
            scheduledMessageHidden = savedInstanceState.getBoolean(SCHEDULED_MESSAGE_HIDDEN);
        }
        messagesRecyclerView.setAdapter(messagesRecyclerViewAdapter);
        initCallbacks();
        ConnectivityActionBroadcastReceiver.registerDefaultNetworkCallback(connectionStateChanged);
        subscribe("/done/account/message/send", messageSentCallbackHandler);
        // Send failures are only listened for in API v1 sessions.
        if (SessionSaver.getInstance(getContext()).isV1()) {
            subscribe("/fail/account/message/send", failMessageSentCallbackHandler);
        }
        subscribe("/done/account/messaging/resend", doneAccountMessagingResend);

        // A blank fingerprint means a new conversation. The fragment waits for the first send or
        // creation event; conversationCreatedCallbackHandler then subscribes the regular set
        // through initCreatedConversationCallbacks.
        if (isNewConversation()) {
            subscribe("/done/account/messaging/send", messageSentCallbackHandler);
            subscribe("/done/account/messaging/send", conversationCreatedCallbackHandler);
            subscribe("/new/conversation/created/successfuly", conversationCreatedCallbackHandler);
        } else {
            subscribe("/done/account/conversation/read", conversationReadCallback);
            subscribe("/done/account/message/unread", messageUnreadCallback);
            subscribe("/done/account/message/read", messageReadCallback);
            subscribe("/data/account/message/load/cloud/request",
                    firstPartMessageLoadingCallbackHandler);
            subscribe("/skip/account/message/load/cloud/request",
                    skipMessagesCloudLoadingCallback);
            subscribe("/fail/account/message/load/cloud/request",
                    messagesNotLoadedCallbackHandler);
            subscribe("/done/messaging/scheduledMessages/load",
                    doneScheduledMessageLoadingCallbackHandler);

            // With local rows the normal full load is requested. With none, the forced variant is
            // published.
            int messagesCount = getCount();
            if (messagesCount > 0) {
                publish("/account/message/load/full", fingerprint);
            } else {
                Log.d(TAG, "");
                publish("/account/message/load/full/force", fingerprint);
            }

            // Scheduled messages are requested only in sessions that are not API v1.
            if (!SessionSaver.getInstance(getContext()).isV1()) {
                Log.d("Scheduled Messaging", "Loading Scheduled Messages from the Server");

                publish("/messaging/scheduledMessages/load", fingerprint);
            }

            // A restored tap position means the view was recreated. The window from POSITION to
            // the end is reloaded and scrolled to that item, and initList is skipped.
            if (oldPosition != -1) {
                Log.d(TAG, "onActivityCreated: Refreshing messages list");

                updateMessagesListOnDeleteReceive();
                messagesRecyclerView.scrollToPosition(oldPosition);

                if (getLifecycleActivity() != null &&
                        getLifecycleActivity().getContentResolver() != null) {
                    getLifecycleActivity().getContentResolver()
                            .registerContentObserver(DataProvider.UriForTable
                                            ("typing_signal"), false,
                                    isTypingContentObserver);
                }
                initIsTyping();
                isStandardInit = false;
            }

            if (isStandardInit) {
                Log.d(TAG, "isStandardInit");
                initList();
                // If the notified message is already among the loaded holders there is nothing to
                // wait for, so the notification flag is cleared. messageId is static and still
                // holds 0 when only the three-argument factory was used.
                if (isExistMessage(messageId)) {
                    isFromNotification = false;
                }
            }

            // The list stays hidden until the next signal-receive event, which
            // postPushNotificationCallback handles once.
            if (isFromNotification) {
                Log.d(TAG, "isFromNotification");
                showLoadingSpinner();
                subscribe(EVENT_SIGNAL_MESSAGE_RECEIVE, postPushNotificationCallback);
            }

            subscribe("/adapter/message/delete", messageDeletedCallback);
            subscribe("/done/signal/message/receive", messageReceivedCallback);
            subscribe("/done/account/messaging/message-prepared", messageCallback);
            subscribe("/done/account/messaging/message-sent", messageCallback);
            subscribe("/fail/account/messaging/send", messageCallback);
            subscribe("/adapter/scheduledMessage/delete", scheduledMessageDeletedCallback);
        }

        // Subscribed for both new and existing conversations, so every message-sent event also
        // schedules the delayed second session update.
        subscribe("/done/account/messaging/message-sent", sessionUpdateCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the network-callback registration made in onActivityCreated.
        ConnectivityActionBroadcastReceiver.unregisterDefaultNetworkCallback(connectionStateChanged);
    }

    /**
     * Runs once, from conversationCreatedCallbackHandler, after the first send has given the
     * fragment a fingerprint. It subscribes the existing-conversation topics and marks the new
     * conversation read. The first-part handler is bound to the full-load data topics here rather
     * than the cloud-request one.
     */
    private void initCreatedConversationCallbacks() {
        subscribe("/done/account/conversation/read", conversationReadCallback);
        subscribe("/done/account/message/unread", messageUnreadCallback);
        subscribe("/done/account/message/read", messageReadCallback);
        publish("/account/conversation/read", fingerprint);

        subscribe("/data/account/message/load/full", firstPartMessageLoadingCallbackHandler);
        subscribe("/data/account/message/load/full/force",
                firstPartMessageLoadingCallbackHandler);
        subscribe("/skip/account/message/load/cloud/request", skipMessagesCloudLoadingCallback);
        subscribe("/adapter/message/delete", messageDeletedCallback);
        subscribe("/done/signal/message/receive", messageReceivedCallback);
        subscribe("/done/account/messaging/message-prepared", messageCallback);
        subscribe("/done/account/messaging/message-sent", messageCallback);
        subscribe("/fail/account/messaging/send", messageCallback);
        subscribe("/done/account/messaging/message-sent", sessionUpdateCallback);
    }

    private boolean isNewConversation() {
        // commons-lang isBlank is true for null, empty and whitespace-only strings.
        return StringUtils.isBlank(fingerprint);
    }

    /**
     * Returns null without an activity, with blank names, or when the capability is off. Otherwise
     * it inflates a bubble showing the names next to a typing animation that is already started.
     */
    private View createIsTypingBubble(String nickList) {
        if (getLifecycleActivity() == null || StringUtils.isBlank(nickList)) return null;
        if (CapabilityManager.isgotitEnabled(getActivityHelper().getActivity())) {
            View root = LayoutInflater.from(getLifecycleActivity())
                    .inflate(R.layout.item_istyping_bubble_wrapper, null);
            TextView textView = (TextView) root.findViewById(R.id.item_typing_bubble);
            textView.setText(nickList);

            AnimationDrawable animationDrawable = (AnimationDrawable) getLifecycleActivity()
                    .getResources().getDrawable(R.drawable.typing);
            textView.setCompoundDrawablesWithIntrinsicBounds(animationDrawable, null, null, null);
            animationDrawable.start();
            return root;
        } else {
            return null;
        }
    }

    /**
     * Loads the newest page for a known fingerprint and reuses the adapter, updating its group
     * flag. A conversation with unread rows but no read rows, or with no rows at all, shows the
     * spinner and waits for the cloud-load callbacks.
     */
    private void initList() {
        Log.d(TAG, "Initting message list");

        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return;
        }
        if (messagesRecyclerViewAdapter != null) {
            messagesRecyclerViewAdapter.setIsGroup(isGroup);
        } else {
            messagesRecyclerViewAdapter =
                    new MessagesRecyclerViewAdapter(getContext(), new ArrayList<MessageHolder>(),
                            Glide.with(this), getActivityHelper(),
                            customMessageItemClickListener, customMessageItemLongClickListener,
                            messageStatusRetryClickListener, linkClickListener, imageClickListener,
                            isGroup);
        }

        messagesRecyclerView.setAdapter(messagesRecyclerViewAdapter);

        final int messagesCount = getCount();
        final int numberOfUnreadMsgsForNewConv = getUnreadForNewConversationCount();
        final int numberOfRead = getReadForNewConversationCount();
        Log.d(TAG, "Initting message list - COUNT=" + messagesCount);
        // For example, 120 rows make POSITION 120 and then 70, which selects rows 70 to 119.
        // updateMessagesList(true) recomputes the same count - STEP value itself.
        POSITION = messagesCount;
        if (messagesCount >= 1) {
            // For example, 3 unread and 0 read rows keep the spinner up instead of showing only
            // unread local rows.
            if (numberOfUnreadMsgsForNewConv > 0 && numberOfRead < 1) {
                showLoadingSpinner();
            } else {
                POSITION -= STEP;
                Log.d(TAG, "Initting message list - POSITION=" + POSITION);
                updateMessagesList(true);
                if (getLifecycleActivity() != null &&
                        getLifecycleActivity().getContentResolver() != null) {
                    getLifecycleActivity().getContentResolver()
                            .registerContentObserver(
                                    DataProvider.UriForTable("typing_signal"), false,
                                    isTypingContentObserver);
                }
                initIsTyping();
                scrollMyListViewToBottom();
            }
            return;
        }
        showLoadingSpinner();
    }

    /**
     * Looks only at the loaded window, so a message outside the current pages reports false.
     */
    private boolean isExistMessage(long aMessageId) {
        for (MessageHolder messageHolder : messageHolderList) {
            if (messageHolder.message.id == aMessageId) {
                return true;
            }
        }
        return false;
    }

    private void showOnlySpinner() {
        Log.d(TAG, "showOnlySpinner()");
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideOnlySpinner() {
        Log.d(TAG, "hideOnlySpinner()");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Hides the list and subscribes the cloud-load data and done callbacks, which later load the
     * rows and call hideLoadingSpinner.
     */
    private void showLoadingSpinner() {
        Log.d(TAG, "showLoadingSpinner()");
        showOnlySpinner();
        messagesRecyclerView.setVisibility(View.GONE);
        subscribe("/data/account/message/load/cloud/request",
                firstPartMessageLoadingCallbackHandler);
        subscribe("/done/account/message/load/cloud/request", doneMessageLoadingCallbackHandler);
    }

    private void hideLoadingSpinner() {
        Log.d(TAG, "hideLoadingSpinner()");
        hideOnlySpinner();
        messagesRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Queries with the projection "count" and reads column 0 of the first row as the number of
     * non-deleted rows for the fingerprint. It returns 0 without a fingerprint or activity, or
     * when the cursor is null or empty.
     */
    private int getCount() {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return 0;
        }
        if (getLifecycleActivity() == null) {
            return 0;
        }
        Cursor c = getLifecycleActivity().getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"count"},
                        Message.db.getDbFieldName("fingerprint") + " = ? AND " +
                                Message.db.getDbFieldName("deleted") + " = 0",
                        new String[]{fingerprint}, null);

        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();

            try {
                return c.getInt(0);
            } finally {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Same counting query on the scheduled-message table, without a deleted filter, with the
     * fingerprint column name taken from Message.db.
     */
    private int getScheduledMessageCount() {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return 0;
        }
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return 0;
        }
        Cursor c = activity.getContentResolver()
                .query(DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()),
                        new String[]{"count"},
                        Message.db.getDbFieldName("fingerprint") + " = ?",
                        new String[]{fingerprint}, null);

        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();

            try {
                return c.getInt(0);
            } finally {
                c.close();
            }
        }

        return 0;
    }

    /**
     * initList uses these counts: unread rows with no read rows means the conversation has not yet
     * been opened locally.
     */
    private int getUnreadForNewConversationCount() {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return 0;
        }
        if (getLifecycleActivity() == null) {
            return 0;
        }
        Cursor c = getLifecycleActivity().getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"count"},
                        Message.db.getDbFieldName("fingerprint") + " = ? AND " +
                                Message.db.getDbFieldName("deleted") + " = 0 AND " +
                                Message.db.getDbFieldName("read") + " = 0",
                        new String[]{fingerprint}, null);

        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();

            try {
                return c.getInt(0);
            } finally {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Counterpart of the unread count; at least one read row lets initList show local rows at
     * once.
     */
    private int getReadForNewConversationCount() {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return 0;
        }
        if (getLifecycleActivity() == null) {
            return 0;
        }
        Cursor c = getLifecycleActivity().getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"count"},
                        Message.db.getDbFieldName("fingerprint") + " = ? AND " +
                                Message.db.getDbFieldName("deleted") + " = 0 AND " +
                                Message.db.getDbFieldName("read") + " = 1",
                        new String[]{fingerprint}, null);

        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();

            try {
                return c.getInt(0);
            } finally {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Returns every column of every scheduled row for the fingerprint. A negative POSITION is
     * reset to 0 first, as in getCursor.
     */
    private Cursor getScheduledMessageCursor() {
        if (POSITION < 0) {
            POSITION = 0;
        }

        Activity activity = getLifecycleActivity();

        if (activity == null) {
            return null;
        }

        return activity.getContentResolver()
                .query(DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()),
                        null,
                        Message.db.getDbFieldName("fingerprint") + " = ?",
                        new String[]{fingerprint}, null);
    }

    /**
     * Clamps a negative POSITION to 0, then passes the whole statement from GetQuerry as the
     * selection, with the single projection "custom" and no selection arguments.
     */
    private Cursor getCursor() {
        if (POSITION < 0) {
            POSITION = 0;
        }

        Activity activity = getLifecycleActivity();

        if (activity == null) {
            return null;
        }

        return activity.getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"custom"},
                        GetQuerry(fingerprint),
                        null,
                        null);
    }

    /**
     * Same as getCursor but with an explicit offset and row count, so callers can read a window
     * other than POSITION and STEP.
     */
    private Cursor getExtendedCursor(int position, int step) {
        Activity activity = getLifecycleActivity();

        if (activity == null) {
            return null;
        }

        return activity.getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"custom"},
                        GetExtendedQuerry(fingerprint, position, step),
                        null,
                        null);

    }

    /**
     * Selects the ids of visible, non-deleted message rows with attachments for the given
     * fingerprint, oldest date first.
     */
    private Cursor getScheduledAttachmentsCursor(String fingerprint) {

        Activity activity = getLifecycleActivity();

        if (activity == null) {
            return null;
        }

        return activity.getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"id"},
                        "fingerprint = ? AND has_attachments AND NOT deleted AND visible",
                        new String[]{fingerprint},
                        "date");
    }


    /**
     * Counts visible, non-deleted rows with status_code 1. A non-zero result keeps the API v1
     * polling cycle running.
     */
    private int getCountQueuedMessages() {
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return 0;
        }

        int result = 0;
        Cursor cursor = activity.getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"status_code"},
                        "fingerprint = ? AND NOT deleted AND visible AND status_code = 1",
                        new String[]{fingerprint},
                        null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Counts visible, non-deleted unread rows. connectionStateChanged uses it to decide whether to
     * post a delayed conversation read.
     */
    private int getCountUnreadMessages() {
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return 0;
        }

        int result = 0;
        if (fingerprint == null) {
            Log.e(TAG, "getCountUnreadMessages(): fingerprint is null");
            return 0;
        }
        Cursor cursor = activity.getContentResolver()
                .query(DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[]{"id"},
                        "fingerprint = ? AND NOT deleted AND visible AND read = 0",
                        new String[]{fingerprint},
                        null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Builds a page query, oldest first. For POSITION 70 and STEP 50, "LIMIT 70, 50" skips 70 rows
     * and returns the next 50. The fingerprint is quoted with sqlEscapeString, and the operator
     * join provides the sender name columns that mapCursor reads.
     */
    private String GetQuerry(String fingerprint) {
        return "SELECT DISTINCT m._id AS mid, m.*, o.d_name as sent_by_d_name, o.u_name as " +
                "sent_by_u_name FROM messages m LEFT JOIN operator o ON m.operator_id=o.id WHERE m" +
                ".fingerprint = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(fingerprint)) +
                " AND m.deleted = 0 AND m.visible = 1 " +
                " ORDER BY m.date ASC, m.id ASC LIMIT " +
                POSITION +
                ", " +
                STEP +
                ";";
    }

    /**
     * Same statement with a caller-chosen offset and count. updateMessagesList passes 0 and a
     * shortened count, and the reload passes POSITION and the remaining count.
     */
    private static String GetExtendedQuerry(String fingerprint, int extendedPosition,
                                            int extendedStep) {
        return "SELECT DISTINCT m._id AS mid, m.*, o.d_name as sent_by_d_name, o.u_name as " +
                "sent_by_u_name FROM messages m LEFT JOIN operator o ON m.operator_id=o.id WHERE m" +
                ".fingerprint = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(fingerprint)) +
                " AND m.deleted = 0 AND m.visible = 1 " +
                " ORDER BY m.date ASC, m.id ASC LIMIT " +
                extendedPosition +
                ", " +
                extendedStep +
                ";";
    }

    /**
     * Publishes a read event only for unread messages, sending the message and its fingerprint.
     */
    public void markMessageRead(Message message) {
        if (!message.read) {
            publish("/account/message/read", message, message.fingerprint);
        }
    }

    /**
     * Stops the typing observer and all pending work before the superclass tears the fragment
     * down.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(initIsTypingRunnable);
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().getContentResolver()
                    .unregisterContentObserver(isTypingContentObserver);
        }
        dismissCallbacks();
        super.onDestroy();
    }

    /**
     * Creates every callback object. Handler subclasses receive the activity current at this
     * moment and override runOnUiThread; the AbstractCallback ones override runWithoutUiThread.
     */
    private void initCallbacks() {
        sessionUpdateCallback = new AbstractCallback() {
            @Override
            protected void runWithoutUiThread(EventData arg) {
                // Two seconds after a message is sent, doubleUpdateRunnable publishes a second
                // session update.
                updateHandler.postDelayed(doubleUpdateRunnable, 2000);
            }
        };

        doneAccountMessagingResend = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "doneAccountMessagingResend");

                synchronized (adapterSynchronizer) {
                    updateMessagesListOnDeleteReceive();
                    scrollMyListViewToBottom();
                }
            }
        };
        // Takes the fingerprint from index 0 and the group flag from index 1 of the first send
        // event, loads the list, then disables itself so later sends are left to the other
        // callbacks.
        messageSentCallbackHandler = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                fingerprint = EventDataUtil.getString(arg, 0);
                isGroup = EventDataUtil.getBoolean(arg, 1);

                initList();
                this.setEnabled(false);
                publish("/session/update");
            }
        };
        // Takes the failed message from index 0 and the group flag from index 1. A temporary
        // fingerprint first triggers initList, then the window is reloaded and scrolled to the
        // end.
        failMessageSentCallbackHandler = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "failMessageSentCallbackHandler");

                Message message = EventDataUtil.getExtra(Message.class, arg, 0);
                if (message == null) {
                    Log.e(TAG, "message is null");
                    return;
                }

                fingerprint = message.fingerprint;
                isGroup = EventDataUtil.getBoolean(arg, 1);
                if (Conversation.isTemporaryFingerprint(fingerprint)) {
                    initList();
                }
                updateMessagesListOnDeleteReceive();
                scrollMyListViewToBottom();
            }
        };
        // Recomputes the offset from the fresh count once the cloud load finishes. Zero rows only
        // hides the spinner; otherwise the newest page is loaded first.
        doneMessageLoadingCallbackHandler = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "doneMessageLoadingCallbackHandler: Done loading messages");
                POSITION = getCount();
                if (POSITION == 0) {
                    hideLoadingSpinner();
                } else {
                    POSITION -= STEP;
                    updateMessagesList(true);
                    hideLoadingSpinner();
                }
                Log.d(TAG, "doneMessageLoadingCallbackHandler: Refreshed list and hided spinner.");
            }
        };
        // Loads the newest page only if nothing is shown yet, and schedules a delayed conversation
        // read. It then disables itself and the skip callback, so whichever of the two arrives
        // first does the work.
        firstPartMessageLoadingCallbackHandler = new AbstractCallbackHandler(getLifecycleActivity
                ()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "firstPartMessageLoadingCallbackHandler:Done loading messages");
                if (messageHolderList.size() < 1) {
                    POSITION = getCount();
                    POSITION -= STEP;
                    updateMessagesList(true);
                    hideLoadingSpinner();
                    Log.d(TAG, "firstPartMessageLoadingCallbackHandler: Refreshed list and hided" +
                            " spinner");
                }
                if (!SessionSaver.getInstance(getActivity()).isV1()) {
                    publish("/configure/signature");
                }
                // After READ_TIMEOUT the conversation is reported read once, only with a
                // fingerprint, a context and a connection; otherwise the flag stays false for
                // onPause or the next attempt.
                conversationReadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fingerprint != null) {
                            Context context = getContext();
                            if (context != null) {
                                if (!isConverstaionMarkedRead) {
                                    if (CommonUtil.isInternetConnected(context)) {
                                        Log.d(TAG, "publish(Event.ACCOUNT_CONVERSATION_READ, " +
                                                "fingerprint)");

                                        publish("/account/conversation/read", fingerprint);
                                        isConverstaionMarkedRead = true;
                                    }
                                }
                            }
                        }
                    }
                }, READ_TIMEOUT);
                firstPartMessageLoadingCallbackHandler.setEnabled(false);
                skipMessagesCloudLoadingCallback.setEnabled(false);
            }
        };
        doneScheduledMessageLoadingCallbackHandler =
                new AbstractCallbackHandler(getLifecycleActivity()) {
                    @Override
                    protected void runOnUiThread(EventData arg) {

                        // The event carries the scheduled list at index 0 and its fingerprint at
                        // index 1; results for other conversations are dropped in
                        // updateScheduledMessagesList.
                        List<ScheduledMessage> scheduledMessages =
                                EventDataUtil.getList(ScheduledMessage.class, arg, 0);
                        Log.d("Scheduled Messaging",
                                "Done loading scheduled messages callback: " +
                                        scheduledMessages.size());
                        String scheduledFingerprint = EventDataUtil.getString(arg, 1);
                        updateScheduledMessagesList(scheduledMessages, scheduledFingerprint);

                    }
                };
        // Used when the cloud load is skipped. It does the same delayed read and signature setup
        // as the first-part handler without touching the list, then disables both callbacks.
        skipMessagesCloudLoadingCallback = new AbstractCallback() {
            @Override
            protected void runWithoutUiThread(EventData argument) {
                Log.d(TAG, "skipMessagesCloudLoadingCallback");
                // Posting to conversationReadHandler runs the runnable on that handler's looper
                // rather than on the thread that delivered the event.
                conversationReadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fingerprint != null) {
                            Context context = getContext();
                            if (context != null) {
                                if (!isConverstaionMarkedRead) {
                                    if (CommonUtil.isInternetConnected(context)) {
                                        publish("/account/conversation/read", fingerprint);
                                        isConverstaionMarkedRead = true;
                                    }
                                }
                            }
                        }
                    }
                }, READ_TIMEOUT);
                if (!SessionSaver.getInstance(getContext()).isV1()) {
                    publish("/configure/signature");
                }
                firstPartMessageLoadingCallbackHandler.setEnabled(false);
                skipMessagesCloudLoadingCallback.setEnabled(false);
            }
        };
        // A failed cloud load while offline arms a retry for the next connectivity change. Online,
        // the spinner is dropped and the list shown as it is.
        messagesNotLoadedCallbackHandler = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                if (!CommonUtil.isInternetConnected(context)) {
                    isNeedToWaitConnection = true;
                } else {
                    hideOnlySpinner();
                    messagesRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        };
        // On a link-properties change it republishes a pending forced load. If unread rows exist
        // it also schedules a conversation read and sets the read flag before that read runs. Loss
        // of the network is ignored.
        connectionStateChanged = new ConnectivityActionBroadcastReceiver.NetworkCallback() {
            @Override
            public void onLinkPropertiesChanged() {
                if (isNeedToWaitConnection) {
                    publish("/account/message/load/full/force", fingerprint);
                    isNeedToWaitConnection = false;
                }
                if (fingerprint != null && getCountUnreadMessages() != 0) {
                    conversationReadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            publish("/account/conversation/read", fingerprint);
                        }
                    }, READ_TIMEOUT);
                    isConverstaionMarkedRead = true;
                }
            }

            @Override
            public void onLost() {
            }
        };
        // Refreshes the list when a message arrives for this fingerprint. The event carries id at
        // index 0, fingerprint at 1, the scroll flag at 3, the status at 4 (-11 if absent), the
        // sound flag at 5 and the type at 6.
        messageReceivedCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                Long messageId = EventDataUtil.getLong(data, 0);
                String messageFingerprint = EventDataUtil.getString(data, 1);
                boolean smoothScroll = EventDataUtil.getBoolean(data, 3);
                int statusCode = EventDataUtil.getInteger(data, 4, -11);
                boolean doPlayNotificationSound = EventDataUtil.getBoolean(data, 5);
                String messageType = EventDataUtil.getString(data, 6);

                Log.d("messageReceivedCallback", "Received signal for refresh screen for message " +
                        "id: " +
                        messageId);
                if (fingerprint != null && fingerprint.equals(messageFingerprint)) {
                    Log.d("messageReceivedCallback", "Matched fingerprint for message id: " +
                            messageId);
                    int lastVisibleItemPosition = recyclerViewPositionHelper
                            .findLastVisibleItemPosition();
                    // Measured before the reload. With 40 items and item 39 as the last visible
                    // one, the list is at the bottom and follows the new message.
                    boolean isOnBottom = lastVisibleItemPosition ==
                            recyclerViewPositionHelper.getItemCount() - 1;
                    hideLoadingSpinner();
                    Log.d(TAG, "messageReceivedCallback: Refreshing messages list");
                    Context context = getContext();
                    if (context != null && doPlayNotificationSound) {
                        MediaPlayer mediaPlayer = MediaPlayer
                                .create(context, R.raw.receiving);
                        // Releases the player once the sound ends, so each received message
                        // creates and frees its own MediaPlayer.
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                    }
                    updateMessagesListOnDeleteReceive();

                    if (isOnBottom) {
                        messagesRecyclerView
                                .smoothScrollToPosition(lastVisibleItemPosition + 1);
                    }

                    // The sound flag also decides whether the message is translated and marked
                    // read, so silent refreshes do neither.
                    if (doPlayNotificationSound) {

                        // Messages whose type is "ZO" are neither translated nor marked
                        // read here.
                        if (!MessagingComponent.MESSAGE_TYPE_OUTBOUND.equals(messageType) && getContext() != null) {
                            if (isTranslatorEnabled() && messageId != null) {
                                MessageHolder inboundMessage = null;
                                // Searches from the end, where the newest messages are, and stops
                                // at the first holder with a matching id.
                                for (int i = messageHolderList.size() - 1; i >= 0; i--) {
                                    MessageHolder holder = messageHolderList.get(i);
                                    if (holder.message.id == messageId) {
                                        inboundMessage = holder;
                                        break;
                                    }
                                }

                                if (inboundMessage != null) {
                                    translateInboundMessageForConversation(inboundMessage.message);
                                }
                            }
                            if (CommonUtil.isInternetConnected(getContext())) {
                                // Each matching message gets its own delayed read. The fingerprint
                                // is checked again when the runnable runs.
                                markAsReadHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fingerprint != null) {
                                            publish("/account/message/read", messageId);
                                        }
                                    }
                                }, READ_TIMEOUT);
                            }
                        }
                    }
                    if (smoothScroll) {
                        scrollMyListViewToBottom();
                    }
                    // In API v1 sessions a status of 1 starts polling with repeat=false, which
                    // restarts at 3000 ms if the delay had grown.
                    if (SessionSaver.getInstance(getActivity()).isV1() && statusCode == 1) {
                        sessionV1UpdateHandler(false);
                    }
                }
            }
        };
        // Prepared, sent and failed sends share this handler: each reloads the window and jumps to
        // the end.
        messageCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "messageCallback: Refreshing messages list");
                updateMessagesListOnDeleteReceive();
                scrollMyListViewToBottom();
            }
        };
        conversationReadCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "conversationReadCallback: Refreshing messages list");
                updateMessagesListOnDeleteReceive();
            }
        };
        // Runs once: it subscribes the existing-conversation topics and then disables itself.
        conversationCreatedCallbackHandler = new AbstractCallback() {
            @Override
            protected void runWithoutUiThread(EventData data) {
                initCreatedConversationCallbacks();
                this.setEnabled(false);
            }
        };
        // Removes one message by id from the loaded list and from the adapter without querying
        // again. Ids not in the window are ignored.
        messageDeletedCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                long messageId = EventDataUtil.getExtra(Long.class, data, 0);
                synchronized (messageHolderList) {
                    MessageHolder deletedHolder = null;
                    for (MessageHolder holder : messageHolderList) {
                        if (holder.message.id == messageId) {
                            deletedHolder = holder;
                            break;
                        }
                    }
                    if (deletedHolder != null) {
                        messageHolderList.remove(deletedHolder);
                        messagesRecyclerViewAdapter.removeItem(messageId);
                    }
                }
            }
        };
        // Matches on taskId in the scheduled list and removes the holder from the list and the
        // adapter, while holding the messageHolderList lock.
        scheduledMessageDeletedCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                String taskId = EventDataUtil.getExtra(String.class, data, 0);
                synchronized (messageHolderList) {
                    MessageHolder deletedScheduledMessageHolder = null;
                    for (MessageHolder scheduledMessageHolder : scheduledMessageHolderList) {
                        if (scheduledMessageHolder.scheduledMessage.taskId.equals(taskId)) {
                            deletedScheduledMessageHolder = scheduledMessageHolder;
                            break;
                        }
                    }
                    if (deletedScheduledMessageHolder != null) {
                        scheduledMessageHolderList.remove(deletedScheduledMessageHolder);
                        messagesRecyclerViewAdapter.removeItem(taskId);
                    }
                }
            }
        };
        messageReadCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "messageReadCallback: Refreshing messages list");
                updateMessagesListOnDeleteReceive();
            }
        };
        // Besides the reload, sets isMarkedAsUnread so onPause does not undo the user's choice.
        messageUnreadCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData arg) {
                Log.d(TAG, "messageUnreadCallback: Refreshing messages list");
                EventDataUtil.getExtra(Long.class, arg, 0);
                updateMessagesListOnDeleteReceive();
                isMarkedAsUnread = true;
            }
        };
        // Acts only while the notification flag is set, clearing it and unsubscribing itself, so
        // only the first signal-receive event reveals the list.
        postPushNotificationCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected synchronized void runOnUiThread(EventData arg) {
                if (isFromNotification) {
                    isFromNotification = false;
                    hideLoadingSpinner();
                    unsubscribe(EVENT_SIGNAL_MESSAGE_RECEIVE, postPushNotificationCallback);
                    scrollMyListViewToBottom();
                }

            }
        };
    }

    /**
     * With clearing, the list is emptied and POSITION is reset to count - STEP, whatever the
     * caller set. A negative offset reads only rows 0 to POSITION + STEP - 1 and then sets
     * POSITION to 0: 30 rows give -20, so 30 rows are read. Rows are prepended because pages go
     * backwards in time.
     */
    private void updateMessagesList(boolean shouldClearListBeforeInserting) {
        int messagesCount = getCount();

        if (shouldClearListBeforeInserting) {
            messageHolderList.clear();
            POSITION = messagesCount - STEP;
        }
        Cursor cursor;
        if (POSITION < 0) {
            cursor = getExtendedCursor(0, POSITION + STEP);
            POSITION = 0;
        } else {
            cursor = getCursor();
        }
        if (cursor == null) {
            return;
        }

        try {
            // Once every row is loaded, the cursor is ignored, so scrolling to the top again after
            // reaching offset 0 adds nothing.
            if (messageHolderList.size() < messagesCount) {
                List<MessageHolder> holders = new ArrayList<>();
                if (isTranslatorEnabled) {
                    List<Message> inboundMessages = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        MessageHolder holder = mapCursor(cursor);
                        if (holder != null && holder.type == MessageHolder.INBOUND) {
                            inboundMessages.add(holder.message);
                        }
                        holders.add(holder);
                    }
                    // Holders are inserted before translation starts, so the translation callback
                    // can find them by id.
                    messageHolderList.addAll(0, holders);
                    translateInboundMessagesForConversation(inboundMessages);
                } else {
                    while (cursor.moveToNext()) {
                        holders.add(mapCursor(cursor));
                    }
                    messageHolderList.addAll(0, holders);
                }
            }
        } finally {
            cursor.close();
        }

        messagesRecyclerViewAdapter
                .updateMessageListItems(messageHolderList, false, isTranslatorEnabled);
        Log.d(TAG, " updateMessagesList : Updating screen to refresh messages on the screen. " +
                "Adapter position= " + recyclerViewPositionHelper.findFirstVisibleItemPosition());
    }

    /**
     * Rebuilds the window from POSITION to the end, so messages added since the last load are
     * included. With 125 rows and POSITION 70, step is 55 and rows 70 to 124 are read. If the
     * cursor is null the method returns with messageHolderList already cleared and the adapter
     * unchanged.
     */
    private void updateMessagesListOnDeleteReceive() {

        final int messagesCount = getCount();
        messageHolderList.clear();
        // reloads everything from the current page start to the end
        int step = messagesCount - POSITION;
        List<MessageHolder> holders = new ArrayList<>();
        Cursor cursor = getExtendedCursor(POSITION, step);

        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                holders.add(mapCursor(cursor));
            }
        } finally {
            cursor.close();
        }

        messageHolderList.addAll(0, holders);

        // With the translator on, the adapter is refreshed now and again from the translation
        // callback, through updateMessageHolderListWithTranslatedText.
        if (isTranslatorEnabled) {
            messagesRecyclerViewAdapter
                    .updateMessageListItems(messageHolderList, true, isTranslatorEnabled);
            final List<Message> inboundMessages = new ArrayList<>();
            for (MessageHolder holder : holders) {
                if (holder.type == MessageHolder.INBOUND) {
                    inboundMessages.add(holder.message);
                }
            }
            translateInboundMessagesForConversation(inboundMessages);
        } else {
            messagesRecyclerViewAdapter
                    .updateMessageListItems(messageHolderList, true, isTranslatorEnabled);
        }
        Log.d(TAG, " updateMessagesListOnDeleteReceive : Updating screen to refresh messages on " +
                "the screen. Adapter position = " +
                recyclerViewPositionHelper.findFirstVisibleItemPosition());
    }

    /**
     * Ignores results for another fingerprint and replaces the scheduled holders. An empty result
     * clears the local list but does not call the adapter; the list is always scrolled to the end.
     */
    private void updateScheduledMessagesList(List<ScheduledMessage> scheduledMessages, String
            scheduledFingerprint) {
        if (!scheduledFingerprint.equals(fingerprint)) {
            return;
        }
        scheduledMessageHolderList.clear();
        for (ScheduledMessage scheduledMessage : scheduledMessages) {
            scheduledMessageHolderList.add(new MessageHolder(scheduledMessage));
        }
        if (scheduledMessageHolderList.size() > 0) {
            Log.d("Scheduled Messaging", "Updating scheduled message holder list");
            messagesRecyclerViewAdapter
                    .updateScheduledMessageHolderList(scheduledMessageHolderList,
                            scheduledMessageHidden);
        }
        scrollMyListViewToBottom();
    }

    /**
     * Public entry point that translates every inbound message of a conversation, as returned by
     * the given controller.
     */
    public void translateInboundMessagesForConversation(String fingerprint,
                                                        MessageLocalController messageLocalController) {
        translateInboundMessagesForConversation(
                messageLocalController.getAllInboundMessagesForConversation(fingerprint));
    }

    private void translateInboundMessageForConversation(Message message) {
        translateInboundMessagesForConversation(Collections.singletonList(message));
    }

    /**
     * Does nothing for a null or empty list. A new TranslationController handles each call. A
     * callback error goes to Crashlytics and an analytics event, any returned list is still
     * applied, and exceptions thrown by translate itself are only logged.
     */
    private void translateInboundMessagesForConversation(final List<Message> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        final List translationMessages =
                MobileSdkTranslatorHelperKt.getMessagesToTranslateForConversation(messages);
        final TranslationController translationController = new TranslationController();

        try {
            translationController.translate(translationMessages, (list, throwable) -> {
                if (throwable != null) {
                    FirebaseCrashlytics.getInstance().log("Error: " +
                            throwable.getMessage());
                    firebaseAnalyticsLogEvent(TAG,
                            "Error__Translating__Inbound__Message");

                }
                if (list != null) {
                    updateMessageHolderListWithTranslatedText(list);
                }
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error Translating Messages!");
        }
    }

    /**
     * Attaches each translation to the inbound holder whose id, as a string, equals the
     * translation id. The first successful one found while walking from the newest holder sets the
     * conversation's default language, once per call. The host activity must be a MessagesActivity
     * for the cast to succeed.
     */
    private void updateMessageHolderListWithTranslatedText(List<TranslatedMessage> translatedList) {
        MessageHolder holderToUpdate;
        boolean setConversationPreferredLanguage = false;
        for (int i = messageHolderList.size() - 1; i >= 0; i--) {
            final MessageHolder holder = messageHolderList.get(i);
            for (int j = 0; j < translatedList.size(); j++) {
                final TranslatedMessage translatedMessage = translatedList.get(j);
                if (holder.type == MessageHolder.INBOUND &&
                        String.valueOf(holder.message.id).equals(translatedMessage
                                .getId())) {
                    holderToUpdate = holder;
                    holderToUpdate.translatedMessage = translatedMessage;
                    if (!setConversationPreferredLanguage &&
                            translatedMessage.getSuccess() != null &&
                            translatedMessage.getSuccess()) {
                        String fromLanguage = translatedMessage.getFrom();
                        MessagesActivity messagesActivity = (MessagesActivity) getLifecycleActivity();
                        if (messagesActivity != null) {
                            messagesActivity.setConversationDefaultLanguageCode(fromLanguage);
                        }
                        setConversationPreferredLanguage = true;
                    }
                }
            }
        }
        messagesRecyclerViewAdapter.updateMessageListItems(messageHolderList, true,
                isTranslatorEnabled);
    }

    public boolean isTranslatorEnabled() {
        return isTranslatorEnabled;
    }

    /**
     * Only stores the flag; it takes effect on the next load or refresh, for example through
     * reloadOriginalMessages.
     */
    public void setTranslatorState(boolean isTranslatorEnabled) {
        this.isTranslatorEnabled = isTranslatorEnabled;
    }

    /**
     * Pushes the current holders and translator flag to the adapter again without querying the
     * database.
     */
    public void reloadOriginalMessages() {
        messagesRecyclerViewAdapter.updateMessageListItems(messageHolderList, true,
                isTranslatorEnabled);
    }

    private void scrollMyListViewToBottom() {
        scrollMyListViewToBottom(false);
    }

    private void scrollMyListViewToBottom(boolean animated) {
        // count is the last index. Scrolling happens only when it is above 0, so a list with a
        // single item is not scrolled.
        final int count = recyclerViewPositionHelper.getItemCount() - 1;
        Log.d(TAG, "Scrolling: Item count=" + count + " isSmooth=" + animated);
        if (count > 0) {
            if (animated) {
                messagesRecyclerView.smoothScrollToPosition(count);
            } else {
                messagesRecyclerView.scrollToPosition(count);
            }
        }
    }

    /**
     * Returns null when the row mapper yields no message. Operator names come from the join
     * aliases and are null for rows without an operator.
     */
    private MessageHolder mapCursor(Cursor cursor) {
        Message message = DataRowMapper.messageMapper.mapRow(cursor);
        if (message == null) {
            return null;
        }
        MessageHolder holder = new MessageHolder(message);
        holder.operatorName = cursor
                .getString(cursor.getColumnIndex("sent_by_d_name"));
        holder.operatorUsername = cursor
                .getString(cursor.getColumnIndex("sent_by_u_name"));
        return holder;
    }

    /**
     * Wraps a mapped scheduled row in a holder, or returns null when the mapper yields nothing.
     */
    private MessageHolder mapScheduledMessageCursor(Cursor cursor) {
        ScheduledMessage scheduledMessage = DataRowMapper.scheduledMessageMapper
                .mapRow(cursor);
        if (scheduledMessage == null) {
            return null;
        }
        return new MessageHolder(scheduledMessage);

    }

    private void showSMSBotomSheetDialog(final MessageHolder messageHolder) {
        // Operator sessions get the operator variant of the sheet. Without a FragmentManager no
        // dialog is shown.
        boolean isInOperatorMode =
                SessionSaver.getInstance(getContext()).getType() == Account.Type.OPERATOR;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        SmsBottomDialogFragment.newInstance(isInOperatorMode, messageHolder, isTranslatorEnabled())
                .show(fragmentManager, "sms_bottom_menu");
    }

    private void showScheduledMessageBottomSheetDialog(final MessageHolder messageHolder) {
        boolean isInOperatorMode =
                SessionSaver.getInstance(getContext()).getType() == Account.Type.OPERATOR;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        ScheduledMessageBottomDialogFragment.newInstance(isInOperatorMode, messageHolder)
                .show(fragmentManager, "scheduled_message_bottom_menu");
    }

    /**
     * The tapped link text is passed to the contact sheet as its phone number.
     */
    private void showContactBotomSheetDialog(final String phoneNumber) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        ContactBottomSheetDialogFragment.newInstance(phoneNumber, true)
                .show(fragmentManager, "contact_bottom_menu");
    }

    /**
     * Only opens the viewer when an activity exists and messages are loaded. Every attachment id
     * of the fingerprint is encrypted into the intent, unless the array is null or empty, and the
     * tapped id is added when one is known.
     */
    private void openAttachmentsActivityByAttachmentId(Long nullableAttachmentId) {
        if (getLifecycleActivity() == null) {
            return;
        }
        if (messageHolderList == null) {
            return;
        }
        if (messageHolderList.isEmpty()) {
            return;
        }
        long[] ids =
                messageAttachmentLocalController.getAllMessageAttachmentIdsByFingerprint
                        (fingerprint);
        Intent attachmentsIntent = new Intent(getLifecycleActivity(),
                AttachmentsActivity.class);

        if (ids != null) {
            if (ids.length > 0) {
                attachmentsIntent
                        .putExtra("ids_of_message_attachments", Cryptographer
                                .getInstance()
                                .encryptLongArray(ids));
            }
        }
        if (nullableAttachmentId != null) {
            attachmentsIntent
                    .putExtra("current_attachment_id", Cryptographer
                            .getInstance().encryptLong(nullableAttachmentId));
        }
        getLifecycleActivity().startActivity(attachmentsIntent);
    }

    /**
     * Sends only the tapped attachment key, encrypted, with no list of ids.
     */
    private void openAttachmentsActivityByAttachmentKey(String attachmentKey) {
        if (getLifecycleActivity() == null) {
            return;
        }
        if (messageHolderList == null) {
            return;
        }
        if (messageHolderList.isEmpty()) {
            return;
        }
        Intent attachmentsIntent = new Intent(getLifecycleActivity(),
                AttachmentsActivity.class);

        if (attachmentKey != null) {
            attachmentsIntent
                    .putExtra("current_attachment_key", Cryptographer
                            .getInstance().encrypt(attachmentKey));
        }

        getLifecycleActivity().startActivity(attachmentsIntent);
    }

    /**
     * Sorts the conversation's scheduled messages, keeps the task ids of those with attachment
     * URLs as the browsable set, and passes the tapped task id unencrypted.
     */
    private void openAttachmentsActivity(String scheduledFingerprint, String scheduledMessageId) {

        if (getLifecycleActivity() == null) {
            return;
        }

        if (messageHolderList == null) {
            return;
        }
        if (messageHolderList.isEmpty()) {
            return;
        }

        List<ScheduledMessage> scheduledMessages =
                scheduledMessageLocalController.getScheduledMessageByFingerprint
                        (scheduledFingerprint);
        Collections.sort(scheduledMessages);

        List<String> scheduledMessageIds = new ArrayList<>();

        for (ScheduledMessage message : scheduledMessages) {
            if (message.attachmentsUrls != null) {
                scheduledMessageIds.add(message.taskId);
            }
        }

        Intent attachmentsIntent = new Intent(getLifecycleActivity(), AttachmentsActivity.class);

        // The cast holds because scheduledMessageIds was created as an ArrayList.
        attachmentsIntent.putStringArrayListExtra("ids_of_scheduled_message",
                (ArrayList<String>) scheduledMessageIds);
        attachmentsIntent.putExtra("current_task_id",
                scheduledMessageId);

        getLifecycleActivity().startActivity(attachmentsIntent);

    }

    @Override
    public void onPause() {
        // Leaving the screen marks the conversation read once, unless it was already reported read
        // or the user marked a message unread.
        if (!isConverstaionMarkedRead && !isMarkedAsUnread) {
            if (fingerprint != null) {
                publish("/account/conversation/read", fingerprint);
                isConverstaionMarkedRead = true;
            }
        }
        super.onPause();
    }

    /**
     * Clears the pending runnables of five handlers and disables the callbacks, so late events do
     * nothing after destruction.
     */
    private void dismissCallbacks() {
        // removeCallbacksAndMessages(null) drops every pending runnable and message of the
        // handler. Of the callbacks below, scheduledMessageDeletedCallback,
        // doneScheduledMessageLoadingCallbackHandler and sessionUpdateCallback are not disabled.
        handler.removeCallbacksAndMessages(null);
        markAsReadHandler.removeCallbacksAndMessages(null);
        conversationReadHandler.removeCallbacksAndMessages(null);
        handlerSessionUpdate.removeCallbacksAndMessages(null);
        updateHandler.removeCallbacksAndMessages(null);

        messageSentCallbackHandler.setEnabled(false);
        doneMessageLoadingCallbackHandler.setEnabled(false);
        firstPartMessageLoadingCallbackHandler.setEnabled(false);
        skipMessagesCloudLoadingCallback.setEnabled(false);
        messagesNotLoadedCallbackHandler.setEnabled(false);
        messageReceivedCallback.setEnabled(false);
        messageCallback.setEnabled(false);
        failMessageSentCallbackHandler.setEnabled(false);
        conversationReadCallback.setEnabled(false);
        conversationCreatedCallbackHandler.setEnabled(false);
        messageDeletedCallback.setEnabled(false);
        messageReadCallback.setEnabled(false);
        messageUnreadCallback.setEnabled(false);
        postPushNotificationCallback.setEnabled(false);
        doneAccountMessagingResend.setEnabled(false);
    }

    @Override
    public void update(Observable observable, Object data) {
        updateMessagesListOnDeleteReceive();
        scrollMyListViewToBottom();
    }

    private void initIsTyping() {
    }

    /**
     * update message via API v1
     *
     * @param repeat set the update cycle or start the first update 3 sec
     */
    private void sessionV1UpdateHandler(boolean repeat) {
        Log.d(TAG, "sessionV1UpdateHandler()");
        // Polling continues only while queued rows exist. From 3000 ms it posts at 3000, 6000,
        // 12000 and 24000 ms; the next call finds 48000, resets to 3000 and stops. Any call with
        // nothing queued resets the delay without posting.
        if (getCountQueuedMessages() > 0) {
            // A fresh trigger (repeat=false) during a grown cycle cancels the pending post and
            // starts again at 3000 ms.
            if (sessionUpdateDelay > INIT_SESSION_UPDATE_DELAY && !repeat) {
                handlerSessionUpdate.removeCallbacksAndMessages(null);
                sessionUpdateDelay = INIT_SESSION_UPDATE_DELAY;
            }
            if (sessionUpdateDelay >= 48000) {
                sessionUpdateDelay = INIT_SESSION_UPDATE_DELAY;
            } else {
                handlerSessionUpdate.postDelayed(runnableCycleSessionUpdate, sessionUpdateDelay);
                sessionUpdateDelay *= 2;
            }
        } else {
            sessionUpdateDelay = INIT_SESSION_UPDATE_DELAY;
        }
    }

    /**
     * Check whether no messages are loaded in the list
     *
     * @return true - the message list is empty, false otherwise
     */
    boolean isfirstMessage() {
        return (messageHolderList == null || messageHolderList.isEmpty());
    }

    /**
     * Determine the time (in sec) since the last message
     *
     * @return time in sec
     */
    long timeSinceLastMessage() {
        // The last holder is the newest because rows are loaded oldest first. A gap of 90500 ms
        // gives 90 after integer division, and an empty list gives 0.
        return (isfirstMessage()) ? 0 :
                (new Date().getTime() -
                        messageHolderList.get(messageHolderList.size() - 1)
                                .message.date.getTime()) / 1000L;
    }
}
