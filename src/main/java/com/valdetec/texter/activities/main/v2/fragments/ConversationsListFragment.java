/*
 * Shows the account's conversations in a paged, swipeable list that is read from the local
 * conversations table and kept in step with events on the pub/sub bus. onCreateView builds the
 * RecyclerView and its tap, long-press, scroll and swipe handlers. onActivityCreated subscribes
 * the event callbacks, then either shows the rows already stored or asks the server for the first
 * page. Paging state is held in the static POSITION, the number of holders in
 * conversationHolderList, and COUNT, the number of rows in the table. Scrolling past the end
 * either reads the next 20 rows from the database or, once every stored row is shown, publishes a
 * server page request whose completion event triggers the read; most change events reread the
 * loaded window through updateConversationsAdapterUI.
 */
package com.valdetec.texter.activities.main.v2.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.AbstractRoboFragmentActivity;
import com.valdetec.texter.activities.main.v2.adapters.ConversationHolder;
import com.valdetec.texter.activities.main.v2.adapters.ConversationsRecyclerViewAdapter;
import com.valdetec.texter.activities.main.v2.adapters.CustomConversationItemClickListener;
import com.valdetec.texter.activities.main.v2.adapters.CustomConversationItemLongClickListener;
import com.valdetec.texter.activities.main.v2.adapters.PaginationListener;
import com.valdetec.texter.activities.main.v2.adapters.RecyclerItemTouchHelper;
import com.valdetec.texter.activities.main.v2.adapters.RecyclerViewPositionHelper;
import com.valdetec.texter.activities.main.v2.adapters.ValdeTecRecyclerView;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.RenameDialog;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.ConversationController;
import com.valdetec.webclient2.dto.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Acts as the swipe listener for RecyclerItemTouchHelper and as the pull-to-refresh listener for
 * the SwipeRefreshLayout.
 */
public class ConversationsListFragment extends AbstractTexterFragment implements
        RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Takes no arguments; all setup happens in onCreateView and onActivityCreated.
     */
    public static ConversationsListFragment newInstance() {
        return new ConversationsListFragment();
    }

    private static final String TAG = ConversationsListFragment.class.getSimpleName();
    /**
     * Number of holders loaded so far, which is also the offset of the next page read. It is
     * static, so every instance shares it and it survives recreation of the fragment until
     * onRefresh or an empty table sets it back to 0.
     */
    private static int POSITION = 0;
    /**
     * Row count of the local conversations table as last read by getCount; it is compared with
     * POSITION to choose between a local read and a server request.
     */
    private static int COUNT = 0;
    /**
     * Page size: the number of rows each appending read asks for, and the smallest window a reset
     * read reloads.
     */
    private static final int STEP = 20;

    @Inject
    @Named("conversationController")
    @Singleton
    private ConversationController conversationController;

    @Inject
    @Named("conversationLocalController")
    @Singleton
    private ConversationLocalController conversationLocalController;

    private ValdeTecRecyclerView conversationsRecyclerView;
    private ConversationsRecyclerViewAdapter conversationsRecyclerViewAdapter;
    /**
     * Conversation picked by a left swipe. It is set before the confirmation dialog opens, read by
     * the dialog's delete button and cleared when the dialog is dismissed.
     */
    private ConversationHolder deletedItem;
    /**
     * Holders in display order. The swipe and contact-update handlers use its indices as adapter
     * positions, and its size becomes POSITION after each read.
     */
    private List<ConversationHolder> conversationHolderList;
    private CustomConversationItemClickListener conversationClickListener;
    private CustomConversationItemLongClickListener conversationItemLongClickListener;
    private AbstractCallbackHandler conversationReceiveCallback;
    private AbstractCallbackHandler updateExistingConversationsCallback;
    private AbstractCallbackHandler updateContactNameCallback;
    private AbstractCallbackHandler updateSingleContactCallback;
    private AbstractCallbackHandler forceUpdateContactsCallback;
    private AbstractCallbackHandler pageLoadedCallback;
    private AbstractCallbackHandler pageLoadedQuietCallback;
    private AbstractCallbackHandler pageLoadFailedCallback;
    private AbstractCallbackHandler pageForceLoadCallback;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View spinnerView;
    /**
     * Scroll state of the layout manager, saved in onPause and restored in onActivityCreated.
     */
    private Parcelable state;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerItemTouchHelper itemTouchHelperCallback;
    private LinearLayoutManager mLayoutManager;
    private RecyclerViewPositionHelper recyclerViewPositionHelper;
    /**
     * True from a server page request until its success or failure event arrives; it is reported
     * to PaginationListener through isLoading().
     */
    private boolean isLoading = false;

    /**
     * Returns null when the fragment has no activity or no content resolver, and
     * updateConversations then leaves the list unchanged. The full SQL from GetQuery is passed as
     * the selection argument, with the single projection "custom".
     */
    private Cursor createCursor(boolean reset){
        FragmentActivity activity = getLifecycleActivity();
        if(activity != null) {
            ContentResolver contentResolver = activity.getContentResolver();
            if (contentResolver != null) {
                return contentResolver.query(DataProvider.UriForTable(Conversation.db.getDbTableName()), new String[]{"custom"}, GetQuery(reset), null, null);
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.conversation_fragment_layout, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.main_conversations_list_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.spinner));
        swipeRefreshLayout.setOnRefreshListener(this);
        spinnerView = rootView.findViewById(R.id.loadingconversations);
        // The spinner stays visible until the first updateConversationsAdapterUI call hides it.
        showLoadingSpinner();
        conversationsRecyclerView = rootView.findViewById(R.id.conversations_recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        conversationsRecyclerView.setLayoutManager(mLayoutManager);
        conversationsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(conversationsRecyclerView);
        ((DefaultItemAnimator)conversationsRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        conversationsRecyclerView.setParentView(swipeRefreshLayout);
        View emptyView = rootView.findViewById(R.id.empty_view);
        conversationsRecyclerView.setEmptyView(emptyView);
        conversationsRecyclerView.setHasFixedSize(true);
        // Filled only by updateConversations. The adapter starts with its own empty list and
        // receives this one in updateConversationsAdapterUI.
        conversationHolderList = new ArrayList<>();

        conversationClickListener = new CustomConversationItemClickListener() {
            @Override
            public void onItemClick(View view, ConversationHolder conversationHolder) {
                // The logged position is the holder's index in conversationHolderList, and the
                // flag is true when the conversation has no unread messages.
                firebaseAnalyticsLogEvent(TAG, "ConversationList__Conversation_Tap",
                        AnalyticsHelper.createBundleConversationTap(
                                conversationHolderList.indexOf(conversationHolder),
                                conversationHolder.unreadCount == 0));
                // Opens the message screen with the tapped holder's fields; false and -1L are the
                // same for every tap.
                ActivityHelper.openMessagesActivity(getLifecycleActivity(),
                        conversationHolder.lastContactFirstName,
                        conversationHolder.lastContactLastName,
                        conversationHolder.groupName,
                        conversationHolder.commaDelimitedContactList,
                        conversationHolder.contacts,
                        conversationHolder.address,
                        conversationHolder.fingerprint,
                        conversationHolder.getId(),
                        false,
                        -1L);
            }
        };
        conversationItemLongClickListener = new CustomConversationItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, ConversationHolder conversationHolder) {
                // Rename is offered for every conversation except a group conversation on a v1
                // session.
                if (!SessionSaver.getInstance(getContext()).isV1()
                        || !conversationHolder.isGroupConversation()) {
                    firebaseAnalyticsLogEvent(TAG, "ConversationList__LongPress");
                    showRenameDialog(conversationHolder);
                }
            }
        };

        conversationsRecyclerViewAdapter = new ConversationsRecyclerViewAdapter(
                new ArrayList<>(), getLifecycleActivity(),
                Glide.with(this), getActivityHelper(),
                conversationClickListener, conversationItemLongClickListener);

        conversationsRecyclerView.addOnScrollListener(new PaginationListener(mLayoutManager) {
            @Override
            protected void loadMoreItems(final RecyclerView recyclerView) {
                // COUNT is reread on each scroll trigger so that rows saved by earlier server
                // loads are counted.
                COUNT = getCount();
                Log.d(TAG, "On scroll. POSITION=" + POSITION + " COUNT = " + COUNT);
                // Example: with POSITION 20 and COUNT 35, the query LIMIT 20, 20 returns the 15
                // stored rows and POSITION becomes 35. With POSITION 35 and COUNT 35, a server
                // page is requested instead. The quiet load is published with the same offset, and
                // its success handler rereads only when it reports more than zero rows.
                if (POSITION < COUNT) {
                    publish("/conversation/page/quiet/load", POSITION);
                    // The local read is posted to the view's message queue instead of running
                    // inside the scroll callback.
                    recyclerView.post(new Runnable() {
                        public void run() {
                            updateConversationsAdapterUI(false);
                        }
                    });
                    Log.d(TAG, "Loaded from db. POSITION=" + POSITION);
                } else {
                    // Set before the footer is added and the request is published. Only
                    // pageLoadedCallback or pageLoadFailedCallback clears it.
                    isLoading = true;
                    recyclerView.post(new Runnable() {
                        public void run() {
                            // The footer row is removed again by the same two callbacks.
                            conversationsRecyclerViewAdapter.addLoading();
                        }
                    });
                    publish("/conversation/page/load", POSITION);
                    Log.d(TAG, "Start loading page from server. POSITION=" + POSITION);
                }
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // Swiping is enabled only for admin accounts. A v1 session gets a left swipe (delete)
        // only; other sessions also get a right swipe (block or unblock).
        if (SessionSaver.getInstance(getContext()).getType() == Account.Type.ADMIN) {
            int swipeFlags = SessionSaver.getInstance(getContext()).isV1()
                    ? ItemTouchHelper.LEFT
                    : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            itemTouchHelperCallback = new RecyclerItemTouchHelper(0, swipeFlags, this);
            itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            itemTouchHelper.attachToRecyclerView(conversationsRecyclerView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // state is null on first creation and holds the position saved by onPause when the view is
        // rebuilt.
        if (state != null) {
            mLayoutManager.onRestoreInstanceState(state);
        }
        // The handler fields must be created before the subscribe calls below; on first creation
        // they are still null.
        initCallbacks();
        subscribe("/data/conversation/page/load", pageLoadedCallback);
        subscribe("/data/conversation/page/quiet/load", pageLoadedQuietCallback);
        subscribe("/fail/conversation/page/load", pageLoadFailedCallback);
        subscribe("/data/conversation/page/force/load", pageForceLoadCallback);
        // swipeRefreshFailCallback is created by a field initializer, so unlike the other handlers
        // it exists before initCallbacks runs.
        subscribe("/fail/conversation/page/force/load", swipeRefreshFailCallback);
        subscribe("/signal/conversation/receive", conversationReceiveCallback);
        subscribe("/signal/contact/receive", updateExistingConversationsCallback);
        subscribe("/done/contact/save/name", updateContactNameCallback);
        // Contact renames and group renames share one handler, which matches rows by address.
        subscribe("/done/group/save/name", updateContactNameCallback);
        subscribe("/done/contact/save", updateSingleContactCallback);
        subscribe("/done/contact/block", updateExistingConversationsCallback);
        subscribe("/done/contact/unblock", updateExistingConversationsCallback);
        subscribe("/done/account/contacts/load/cloud/force", forceUpdateContactsCallback);
        // An empty table starts at offset 0 with a server request. Otherwise the stored rows are
        // shown through a reset read, which reloads at least one page.
        COUNT = getCount();
        if (COUNT < 1){
            POSITION = 0;
            publish("/conversation/page/load", POSITION);
        } else {
            updateConversationsAdapterUI(true);
        }
    }

    /**
     * Queries the provider with the "count" projection and returns the first column of the first
     * row, or 0 when no cursor or no row comes back. The activity is used without a null check, so
     * the fragment must be attached.
     */
    private int getCount(){
        FragmentActivity activity = getLifecycleActivity();
        ContentResolver cr = activity.getContentResolver();
        Cursor c = cr.query(DataProvider.UriForTable(Conversation.db.getDbTableName()),
                new String[]{"count"},
                null, null,null);
        if((c != null) && (c.getCount() >= 1)) {
            c.moveToFirst();
            try{
                return c.getInt(0);
            }finally {
                c.close();
            }
        }
        return 0;
    }

    // When resetting, reload everything loaded so far (at least one page) from the start
    private static final String GetQuery(boolean reset){
        // Example: with POSITION 45, a reset read uses LIMIT 0, 45 and a normal read uses LIMIT
        // 45, 20. With POSITION 5, a reset read still uses LIMIT 0, 20.
        int offset = POSITION;
        int step = STEP;
        if (reset){
            step = Math.max(offset, STEP);
            offset = 0;
        }
        // Each conversation is joined with its last operator and with the contact whose address
        // matches, and deleted conversations are skipped. Rows are ordered by last message date,
        // with fingerprint breaking ties between equal dates, so offsets refer to the same
        // ordering on every read.
        return "SELECT DISTINCT conversations.id AS cid,"
                +" conversations.*,"
                +" o1.u_name AS last_operator_u_name,o1.d_name AS last_operator_d_name,"
                +" o1.f_name AS last_operator_f_name, o1.l_name AS last_operator_l_name,"
                + "c1.blocked AS blocked, c1.optOut AS optout,"
                + "c1.first_name AS firstname, c1.last_name AS lastname, c1.fullName AS fullname"
                +" FROM conversations"
                +" LEFT JOIN operator o1 ON conversations.last_operator_id = o1.id"
                +" LEFT JOIN contacts c1 ON conversations.address = c1.address"
                + " WHERE conversations.deleted = 0"
                + " ORDER BY conversations.last_message_date DESC,"
                + " conversations.fingerprint DESC LIMIT " + offset + ", "
                + step + ";";
    }

    @Override
    public void onPause(){
        // Saved here so the scroll position can be restored when the view is rebuilt.
        state = mLayoutManager.onSaveInstanceState();
        super.onPause();
    }

    /**
     * Reads rows into conversationHolderList, attaches the adapter the first time data is shown,
     * hides the spinner and hands the whole list to the adapter.
     */
    public void updateConversationsAdapterUI(boolean clearArray){
        updateConversations(clearArray);
      if (conversationsRecyclerView.getAdapter() == null) {
            conversationsRecyclerView.setAdapter(conversationsRecyclerViewAdapter);
        }
        hideLoadingSpinner();
        conversationsRecyclerViewAdapter.updateMessageListItems(conversationHolderList);
    }

    /**
     * With clearArray true, the list is emptied and refilled from offset 0 with at least as many
     * rows as before, because POSITION still holds the old size while the query is built. With
     * false, the next page is appended from offset POSITION.
     */
    public void updateConversations(boolean clearArray){
        if (clearArray){
            conversationHolderList.clear();
        }
        Cursor c = createCursor(clearArray);
        if(c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                conversationHolderList.add(ConversationHolder.mapCursorFromJoinQuerry(getContext(), c));
            }
        } finally {
            c.close();
            // Set in finally so that POSITION matches the list size even when mapping a row
            // throws.
            POSITION = conversationHolderList.size();
        }
    }

    /**
     * True while a network is connected or connecting, and false when no active network is
     * reported.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getLifecycleActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * This is a plain Callback rather than an AbstractCallbackHandler, so it switches to the UI
     * thread itself and checks that the fragment is still attached before touching views.
     */
    private final Callback swipeRefreshFailCallback = new Callback() {
        @Override
        public void notify(String s, EventData eventData) throws Exception {
            getActivityHelper().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getLifecycleActivity();
                    if (activity == null) {
                        return;
                    }
                    stopRefresh();
                    // When offline, the failure goes to the host activity's lostConnection; when
                    // online, a toast is shown and an analytics event is logged.
                    if (!isOnline()) {
                        AbstractRoboFragmentActivity texterActivity = (AbstractRoboFragmentActivity) activity;
                        texterActivity.lostConnection();
                    } else {
                        Toast.makeText(ConversationsListFragment.this.getLifecycleActivity(), "Could not update conversations.", Toast.LENGTH_LONG).show();
                        firebaseAnalyticsLogEvent(TAG, "ConversationList__NoConnection_View");
                    }
                }
            });
        }
    };

    /**
     * Called by both the success and failure paths of a forced reload, and only acts while the
     * refresh indicator is showing.
     */
    private void stopRefresh() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onSwiped(ConversationsRecyclerViewAdapter.ConversationItemHolder viewHolder,
                         int direction, int position) {

        if (viewHolder != null) {
            switch (direction) {
                case ItemTouchHelper.LEFT:
                    firebaseAnalyticsLogEvent(TAG, "ConversationList__Swipe_Delete");
                    // The swiped row's adapter position is used as an index into
                    // conversationHolderList.
                    deletedItem = conversationHolderList.get(viewHolder.getAdapterPosition());
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            firebaseAnalyticsLogEvent(TAG, "ConversationList__Delete_Cancel_Tap");
                            dialog.dismiss();
                        }
                    };
                    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            firebaseAnalyticsLogEvent(TAG, "ConversationList__Delete_Delete_Tap");
                            // Clears the conversation's notification and requests its deletion,
                            // both keyed by fingerprint.
                            publish("/system/notification/conversation/clear",
                                    deletedItem.fingerprint);
                            publish("/conversation/delete", deletedItem.fingerprint);
                            ConversationHolder deletedConversation = null;
                            // The holder is matched by fingerprint, not by the swiped position,
                            // because other events may rebuild the list while the dialog is open.
                            // deletedItem is still set here because only the dismiss listener
                            // clears it.
                            synchronized (conversationHolderList) {
                                for (ConversationHolder conversationHolder : conversationHolderList) {
                                    if (conversationHolder.fingerprint.equals(
                                            deletedItem.fingerprint)) {
                                        deletedConversation = conversationHolder;
                                        break;
                                    }
                                }
                                if (deletedConversation != null) {
                                    conversationHolderList.remove(deletedConversation);
                                    conversationsRecyclerViewAdapter
                                            .removeItem(deletedConversation.fingerprint);
                                }
                            }
                        }
                    };
                    showConversationDeleteConfirmationDialog(getLifecycleActivity(),
                            cancelListener, deleteListener);
                    break;
                case ItemTouchHelper.RIGHT:
                    firebaseAnalyticsLogEvent(TAG, "ConversationList__Swipe_Block");
                    ConversationHolder conversationHolder =
                            conversationHolderList.get(viewHolder.getAdapterPosition());
                    // The contacts JSON is parsed and only its first contact is blocked or
                    // unblocked. The holder's blocked flag decides which of the two events is
                    // published.
                    Contact[] contacts = new Gson().fromJson(conversationHolder.contacts, Contact[].class);
                    com.valdetec.texter.dto.Contact texterContact =
                            DtoConversionUtilities.convertContact(getContext(), contacts[0]);
                    if (conversationHolder.blocked) {
                        publish("/contact/unblock", texterContact);
                    } else {
                        publish("/contact/block", texterContact);
                    }
                    // Reattach the interaction helper so the user can click the swiped item again.
                    // without this, the user won't be able to click on the item if they swipe.
                    itemTouchHelper.attachToRecyclerView(null);
                    itemTouchHelper.attachToRecyclerView(conversationsRecyclerView);
                    break;
            }
        }
    }

    private void showLoadingSpinner() {
        if (spinnerView != null) {
            spinnerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingSpinner() {
        if (spinnerView != null) {
            spinnerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the dialog's dismiss listener, so both a cancelled delete and a completed one
     * leave no stale selection.
     */
    private void clearDelete() {
        deletedItem = null;
    }

    /**
     * Creates the handlers that onActivityCreated subscribes; each is bound to the current
     * activity and does its work in a runOnUiThread override.
     */
    private void initCallbacks() {
        conversationReceiveCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {

                // Checked before the reread, so the list jumps to a new top conversation only when
                // the user was already at the top.
                boolean shouldScrollToTop = recyclerViewPositionHelper.findFirstVisibleItemPosition() == 0;
                if (conversationsRecyclerViewAdapter != null) {
                    updateConversationsAdapterUI(true);
                }
                if (shouldScrollToTop) {
                    mLayoutManager.scrollToPosition(0);
                }
            }
        };

        forceUpdateContactsCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                if (conversationsRecyclerViewAdapter != null) {
                    // The name cache is cleared before the reread so that names from the forced
                    // cloud contact load are shown.
                    getActivityHelper().getContactNameConverter().clearCache();
                    updateConversationsAdapterUI(true);
                }
            }
        };

        updateSingleContactCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                // Payload 0 is the saved contact; without an address, no row can be matched.
                com.valdetec.texter.dto.Contact contact = EventDataUtil.getExtra(
                        com.valdetec.texter.dto.Contact.class,
                        data, 0);
                if ((contact == null) || (contact.getAddress() == null)
                        || (contact.getAddress().isEmpty())) {
                    Log.w(TAG, "Contact or address is null");
                    return;
                }
                getActivityHelper().getContactNameConverter().clearCache();
                int index = 0;
                // Only the first conversation whose address matches is refreshed, by its index,
                // through a notifyItemChanged posted 100 ms later.
                for (final ConversationHolder conversationHolder : conversationHolderList) {
                    if (Objects.equals(conversationHolder.address,
                            contact.getAddress())) {
                        final int finalIndex = index;
                        int delay = 100; // Delay in milliseconds before running the update
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                conversationsRecyclerViewAdapter.notifyItemChanged(finalIndex);
                            }
                        }, delay);
                        return;
                    }
                    index++;
                }
            }
        };

        updateContactNameCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                // The payload holds only an address, and rows are matched the same way as in
                // updateSingleContactCallback.
                String address = EventDataUtil.getString(data, 0);
                getActivityHelper().getContactNameConverter().clearCache();
                int index = 0;
                for (final ConversationHolder conversationHolder : conversationHolderList) {
                    if (Objects.equals(conversationHolder.address, address)) {
                        int delay = 100; // Delay in milliseconds before running the update
                        final int finalIndex = index;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                conversationsRecyclerViewAdapter.notifyItemChanged(finalIndex);
                            }
                        }, delay);
                        return;
                    }
                    index++;
                }
            }
        };

        updateExistingConversationsCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                // Block, unblock and incoming-contact events can change many rows, so the whole
                // loaded window is reread.
                getActivityHelper().getContactNameConverter().clearCache();
                updateConversationsAdapterUI(true);
            }
        };

        pageLoadedCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                Log.d(TAG, "pageLoadedCallback");
                isLoading = false;
                conversationsRecyclerView.post(new Runnable() {
                    public void run() {
                        conversationsRecyclerViewAdapter.removeLoading();
                    }
                });
                // Payload 0 is the number of conversations loaded, and defaults to 0 when it is
                // absent.
                int result = EventDataUtil.getInteger(data,0, 0);
                // With 0, an appending read still runs and hides the spinner. Otherwise the list
                // is replaced only for the first page (POSITION 0), and later pages are appended:
                // for example, POSITION 20 reads LIMIT 20, 20 and moves POSITION to 40.
                if (result == 0){
                    updateConversationsAdapterUI(false);
                }else {
                     updateConversationsAdapterUI(POSITION == 0);
                     Log.d(TAG, "loaded +" + result + "conversations");
                }
            }
        };

        pageLoadedQuietCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                Log.d(TAG, "pageLoadedQuietCallback");
                int result = EventDataUtil.getInteger(data,0, 0);
                // Only a quiet load that saved rows triggers a reset reread, which keeps the
                // loaded window and picks up changed rows.
                if (result > 0){
                      updateConversationsAdapterUI(true);
                      Log.d(TAG, "updated +" + result + "conversations");
                }
            }
        };

        pageLoadFailedCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                // Clears the pending flag and the footer without touching the list or POSITION.
                Log.d(TAG, "pageLoadedCallback");
                isLoading = false;
                conversationsRecyclerView.post(new Runnable() {
                    public void run() {
                        conversationsRecyclerViewAdapter.removeLoading();
                    }
                });
            }
        };

        pageForceLoadCallback = new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                Log.d(TAG, "pageForceLoadedCallback");
                int result = EventDataUtil.getInteger(data,0, 0);
                // When triggered by onRefresh, POSITION is 0, so this reset read uses LIMIT 0, 20
                // and the list goes back to the first page.
                stopRefresh();
                updateConversationsAdapterUI(true);
                Log.d(TAG, "Swipe refresh: updated "+ result +"conversations");
            }
        };
    }

    /**
     * Nothing is shown when the fragment has no fragment manager.
     */
    private void showRenameDialog(ConversationHolder conversationHolder) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            RenameDialog.newInstance(
                    conversationHolder, getActivityHelper().getContactNameConverter())
                    .show(fragmentManager, "rename_dialog");
        }
    }

    /**
     * The dismiss listener runs on every dismissal, whether by either button or otherwise, and
     * also drops deletedItem.
     */
    private void showConversationDeleteConfirmationDialog(Context context, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener deleteListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(getString(R.string.are_you_sure_delete_conversation));
        alertDialog.setPositiveButton(getString(R.string.delete_label), deleteListener);
        alertDialog.setNegativeButton(getString(R.string.cancel_label), cancelListener);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reattach the interaction helper so the user can click the swiped item again.
                // without this, the user won't be able to click on the item if they swipe.
                itemTouchHelper.attachToRecyclerView(null);
                itemTouchHelper.attachToRecyclerView(conversationsRecyclerView);
                clearDelete();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onRefresh() {
        // Paging is reset to the first page before the forced server reload. A forced cloud reload
        // of contacts is also requested, and forceUpdateContactsCallback handles its completion.
        POSITION = 0;
        publish("/conversation/page/force/load", 0);
        publish("/account/contacts/load/cloud/force");
    }
}
