/*
 * Feeds a RecyclerView with conversation rows from a list that the caller passes in and that this
 * adapter edits in place. Each row is bound from a ConversationHolder: display name, avatar,
 * unread badge, preview, operator line, wait time and opt-out and block marks, with session flags
 * read from SessionSaver. addLoading can append a loading row at the end, and removeLoading drops
 * it; the isLoaderVisible flag makes getItemViewType treat the last position as that row. Bulk
 * refreshes go through DiffUtil in updateMessageListItems, while single rows are removed or
 * reinserted with matching notify calls.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.converter.ConversationTimeConverter;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.skin.ValdetecRoundImageView;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.StringUtil;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

public class ConversationsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = ConversationsRecyclerViewAdapter.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    /**
     * Age limit for a typing notice: 1000 ms × 60 × 2 = 120000 ms, checked in isInTypingWindow.
     */
    private static final long TWO_MIN = 1000 * 60 * 2;
    /**
     * Holds the caller's own list, not a copy, so every add, remove and clear here changes it;
     * while isLoaderVisible is true the loading placeholder is its last element.
     */
    private List<ConversationHolder> conversations;
    private Context context;
    private RequestManager glideRequestManager;
    private CustomConversationItemClickListener listener;
    private CustomConversationItemLongClickListener longClickListener;
    private ActivityHelper activityHelper;
    /**
     * isV1 and isMultiuser are read once in the constructor, so later session changes do not reach
     * an existing adapter.
     */
    private boolean isV1;
    private boolean isMultiuser;
    /**
     * True from addLoading until removeLoading or updateMessageListItems, the span in which the
     * last element is treated as the loading row.
     */
    private boolean isLoaderVisible = false;
    @Inject
    @Named("contactLocalController")
    @Singleton
    private ContactLocalController contactLocalController;

    public ConversationsRecyclerViewAdapter(List<ConversationHolder> conversations, Context context, RequestManager glideRequestManager,
                                            ActivityHelper activityHelper, CustomConversationItemClickListener listener,
                                            CustomConversationItemLongClickListener longClickListener) {
        this.conversations = conversations;
        this.context = context;
        this.glideRequestManager = glideRequestManager;
        this.activityHelper = activityHelper;
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.isV1 = SessionSaver.getInstance(context.getApplicationContext()).isV1();
        this.isMultiuser = SessionSaver.getInstance(context.getApplicationContext()).isMultiuser();
        // Stable ids come from getItemId, which returns each holder's id, so ids must differ
        // between rows for RecyclerView to match views to items.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any type other than loading, including an unknown one, gets the conversation card.
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                viewHolder = new ProgressHolder(inflater.inflate(R.layout.item_loading, parent, false));
                break;
            case VIEW_TYPE_NORMAL:
            default:
                viewHolder =
                        new ConversationItemHolder(inflater.inflate(R.layout.item_conversation_operator_card, parent, false));
                break;
        }
        return viewHolder;

    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position becomes a loading row, and only while the flag is set; e.g. with
        // 21 elements and the loader shown, position 20 is loading and 0 to 19 are normal.
        return isLoaderVisible ? position == conversations.size() - 1 ? VIEW_TYPE_LOADING : VIEW_TYPE_NORMAL : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The loading row has no data to bind, so only conversation cards are handled.
        if (holder instanceof ConversationItemHolder) {
            // The listeners below capture this holder, so a click reports the conversation bound
            // here until the view is rebound.
            final ConversationHolder conversation = conversations.get(position);
            ((ConversationItemHolder) holder).bindData(conversation);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(view, conversation);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onItemLongClick(v, conversation);
                    }
                    // Returning true consumes the long press even when no listener is set, so no
                    // plain click follows it.
                    return true;
                }
            });
        }
    }

    public class ProgressHolder extends RecyclerView.ViewHolder {
        ProgressHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    public ActivityHelper getActivityHelper() {
        return activityHelper;
    }

    public Context getContext() {
        return context;
    }

    /**
     * position must lie within the list or List.remove throws; the notify keeps the view in step
     * with the removed element.
     */
    public void removeItem(int position) {
        conversations.remove(position);
        notifyItemRemoved(position);
    }

    public void removeItem(String fingerprint) {
        // Looks for the first holder whose fingerprint equals the given one, with
        // StringUtils.equals treating two nulls as equal; no match leaves the list and the view
        // unchanged.
        int index = -1;
        for (ConversationHolder item : conversations) {
            if(StringUtils.equals(item.fingerprint, fingerprint)){
                index = conversations.indexOf(item);
                break;
            }
        }
        if(index != -1) {
            conversations.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void restoreItem(ConversationHolder item, int position) {
        // position may range from 0 to the current size; adding at size appends.
        conversations.add(position, item);
        notifyItemInserted(position);
    }

    private void handleOperatorIsTyping(TextView operatorView, ConversationHolder conversation) {
        // setOperatorView clears any icon first, so the typing animation set below is the only
        // drawable on the label.
        this.setOperatorView(operatorView, conversation.typingOperatorUserName, true);
        Activity curActivity = this.activityHelper.getActivity();
        AnimationDrawable drawable =
                (AnimationDrawable) curActivity.getResources().getDrawable(R.drawable.typing);
        operatorView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        drawable.start();
    }

    private void resetOperatorView(TextView operatorView) {
        // Only a visible label is hidden and cleared of text and icon; one already gone or
        // invisible is left as it is.
        if (operatorView.getVisibility() == View.VISIBLE) {
            operatorView.setVisibility(View.GONE);
            operatorView.setText("");
            operatorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void setOperatorView(TextView operatorView, String name, boolean isTyping) {
        operatorView.setVisibility(View.VISIBLE);
        operatorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Not typing gives the last-replied label, a space and the name; typing gives the name, a
        // space and the is-typing label. A null name becomes empty, so typing with a null name
        // yields a leading space before the label.
        String operatorString =
                !isTyping ? this.getContext().getString(R.string.last_replied_by_label)
                        + " "
                        + (name == null ? "" : name) : (name == null ? "" : name)
                        + " "
                        + this.getContext().getString(R.string.is_typing_label);
        operatorView.setText(operatorString);
    }

    private boolean isInTypingWindow(long timeSent) {
        // True while less than two minutes have passed: sent 90000 ms ago gives 90000 < 120000,
        // true; 150000 ms ago gives false. A timeSent in the future also counts as inside.
        return System.currentTimeMillis() - timeSent < TWO_MIN;
    }

    private void updateView(TextView view, int backgroundColor,
                            Drawable backgroundDrawable, int textColor,
                            String text) {
        view.setBackgroundColor(backgroundColor);
        view.setBackgroundDrawable(backgroundDrawable);
        view.setTextColor(textColor);
        view.setText(text);
    }

    private String getFormattedDate(Date date) {
        // A fresh converter is made per call; on DataConversionException the trace is printed and
        // null is returned, and that null becomes the wait-time text.
        try {
            ConversationTimeConverter conversationTimeConverter = new ConversationTimeConverter();
            return conversationTimeConverter.convert(date);
        } catch (DataConversionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Feeds the stable ids enabled in the constructor; the loading placeholder reports
        // whatever id a new ConversationHolder has.
        return conversations.get(position).getId();
    }

    public void updateMessageListItems(List<ConversationHolder> data) {
        // The diff is computed while conversations still holds the old rows, before the clear
        // below; dispatching only after addAll lets RecyclerView read the new contents.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ConversationDiffCallback(conversations, data));
        // The new rows replace the loading row too, so a removeLoading still pending finds none.
        isLoaderVisible = false;
        conversations.clear();
        conversations.addAll(data);
        result.dispatchUpdatesTo(ConversationsRecyclerViewAdapter.this);
    }

    private String getGroupName(Conversation conversation){
        String groupName = conversation.getGroupName();
        // A blank name falls back to the multiple-recipients text in V1 sessions and to the
        // unnamed-group text otherwise.
        if (StringUtils.isBlank(groupName)) {
            if(isV1){
                groupName = getContext().getString(R.string.multiple_recipients);
            }
            else{
                groupName = getContext().getString(R.string.unnamed_group);
            }
        }

        return groupName;
    }

    /**
     * Returns the live list, so changes made through it skip the notify calls.
     */
    public List<ConversationHolder> getConversations() {
        return conversations;
    }

    /**
     * Looks up the card's child views once per inflated card and fills them in bindData.
     */
    public class ConversationItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout viewBackground1;
        RelativeLayout viewBackground2;
        RelativeLayout viewForeground;
        ValdetecRoundImageView contactImage;
        TextView contactName;
        TextView messagePreview;
        TextView unreadCount;
        TextView converslabel;
        TextView operatorName;
        TextView waitTime;
        ImageView optView;
        ImageView blockView;
        TextView blockLabel;
        /**
         * The holder last bound to this card.
         */
        ConversationHolder conversation;
        ConversationItemHolder(View view) {
            super(view);
            viewBackground1 = view.findViewById(R.id.view_background1);
            viewBackground2 = view.findViewById(R.id.view_background2);
            viewForeground = view.findViewById(R.id.view_foreground);
            contactImage = view.findViewById(R.id.item_conversation_face);
            unreadCount = view.findViewById(R.id.item_conversation_counter);
            converslabel= view.findViewById(R.id.item_conversation_label);
            contactName = view.findViewById(R.id.item_conversation_name);
            messagePreview = view.findViewById(R.id.item_conversation_preview);
            waitTime = view.findViewById(R.id.item_conversation_wait_time);
            operatorName = view.findViewById(R.id.item_conversation_operator_name);
            optView = view.findViewById(R.id.optout_view);
            blockView = view.findViewById(R.id.block_view);
            blockLabel = view.findViewById(R.id.block_label);
        }

        void bindData(final ConversationHolder conversation){
            this.conversation = conversation;
            final String address = conversation.getAddress();
            final boolean isMultipleRecipientAddress = TexterStringUtil.isMultipleRecipientAddress(address);

            // Name priority: converter result, group name for multi-recipient addresses, the
            // holder's full name, the unnamed text for an empty address, then the raw address,
            // beautified only when it starts with "ptn".
            final String retrievedName = getActivityHelper()
                    .getContactNameConverter()
                    .convert(address, null);
            if (!StringUtil.isNullOrEmpty(retrievedName)) {
                contactName.setText(retrievedName);
            } else if (isMultipleRecipientAddress) {
                contactName.setText(getGroupName(conversation));
            } else if (!StringUtil.isNullOrEmpty(conversation.getFullName())) {
                contactName.setText(conversation.getFullName());
            } else if (StringUtil.isNullOrEmpty(address)) {
                contactName.setText(getContext().getString(R.string.unnamed));
            } else {
                String formattedAddress = address;
                if (address.startsWith("ptn")){
                    formattedAddress = TexterStringUtil.beautifyPhoneNumber(address);
                }
                contactName.setText(formattedAddress);
            }
            // Clearing cancels any Glide load still pending for this recycled view, so it cannot
            // replace the group icon later; if Glide throws IllegalArgumentException the error is
            // logged and the icon is set anyway.
            if(isMultipleRecipientAddress) {
                try {
                    glideRequestManager.clear(contactImage);
                } catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().log("==W Glide can't cancel pending load at conversation image.");
                    Log.e(TAG, "Glide can't cancel pending load at conversation image", e);
                }
                contactImage.setImageResource(R.drawable.group_icon);
            } else {
                GlideLoader.getInstance(context.getApplicationContext())
                        .loadContactImage(glideRequestManager,
                                conversation.getAddress(),
                                R.drawable.profile_pic_default_user,
                                R.drawable.profile_pic_default_user,
                                100,
                                false,
                                contactImage);
            }

            // A zero or negative count hides the badge.
            if (conversation.unreadCount > 0) {
                unreadCount.setVisibility(View.VISIBLE);
                unreadCount.setText(Integer.toString(conversation.unreadCount));
            } else{
                unreadCount.setVisibility(View.GONE);
            }

            // Strips a leading four-character "null" and stores the result back into the holder,
            // e.g. "nullHello" becomes "Hello"; a body that was only "null" becomes empty and then
            // shows the image-attached text.
            if (conversation.lastMessageBody.startsWith("null")) {
                conversation.lastMessageBody = conversation.lastMessageBody.substring(4);
            }
            if (StringUtils.isNotBlank(conversation.lastMessageBody)) {
                messagePreview.setText(conversation.lastMessageBody);
            } else {
                messagePreview.setText(getContext().getString(R.string.image_attached));
            }

            //the text of users is changed in multi user mode
            boolean isAdmin = SessionSaver.getInstance(context
                    .getApplicationContext()).getType() == Account.Type.ADMIN;
            long sessionOperatorId = SessionSaver.getInstance(context
                    .getApplicationContext()).getOperatorId();

            // The typing notice wins only for admins, for a typing operator id above zero, within
            // two minutes of typingDate, and when the typist is not the session's own operator;
            // otherwise multi-user rows with urgency 0 and a named operator show who replied last,
            // and all others hide the label.
            if(isAdmin
                    && conversation.typingOperatorId > 0
                    && isInTypingWindow(conversation.typingDate)
                    && conversation.typingOperatorId != sessionOperatorId){
                handleOperatorIsTyping(operatorName, conversation);
            } else if (isMultiuser && conversation.urgencyLevel == 0
                    && StringUtils.isNotBlank(conversation.operator)) {
                setOperatorView(operatorName, conversation.getOperatorDisplayName(), false);
            } else {
                resetOperatorView(operatorName);
            }

            String formattedDate = "";
            // Urgency 0 shows the last message time; any other level shows minMoMessageDate, a
            // millisecond value wrapped in a Date.
            if (conversation.urgencyLevel == 0){
                formattedDate = getFormattedDate(conversation.lastMessageDate);
            } else {
                formattedDate = getFormattedDate(new Date(conversation.minMoMessageDate));
            }

            // With the aging timer on, level 1 shows orange text on white, level 2 white text on
            // the red drawable, and any other level gray; with it off every row is gray.
            if (CapabilityManager.agingtimerEnabled(activityHelper.getActivity())) {
                switch (conversation.urgencyLevel) {
                    case 1:
                        updateView(waitTime, Color.WHITE, null, activityHelper.getColor(R.color.att_orange), formattedDate);
                        break;
                    case 2:
                        updateView(waitTime, Color.TRANSPARENT, activityHelper.getDrawable(R.drawable.wait_time_red_bg), Color.WHITE, formattedDate);
                        break;
                    case 0:
                    default:
                        updateView(waitTime, Color.WHITE, null, activityHelper.getColor(R.color.gray_25), formattedDate);
                        break;
                }
            } else {
                updateView(waitTime, Color.WHITE, null, activityHelper.getColor(R.color.gray_25), formattedDate);
            }

            // Opt-out and block marks apply only outside V1 and to single-recipient rows; the
            // label offers unblock exactly when the block icon is shown.
            optView.setVisibility((!isV1) && (!isMultipleRecipientAddress) && conversation.optout ? View.VISIBLE : View.INVISIBLE);
            blockView.setVisibility((isV1) || (isMultipleRecipientAddress) || (!conversation.blocked) ?
                    View.INVISIBLE : View.VISIBLE);
            blockLabel.setText((isV1) || (isMultipleRecipientAddress) || (!conversation.blocked) ?
                    R.string.block_label : R.string.unblock_label);
        }
    }

    public void addLoading() {
 // The flag keeps at most one placeholder; an empty ConversationHolder is appended to serve as
 // that row.
 if(isLoaderVisible) return;
        isLoaderVisible = true;
        conversations.add(new ConversationHolder());
        notifyItemInserted(conversations.size() - 1);
    }

    public void removeLoading() {
        if(!isLoaderVisible) return;
        // Removal targets size - 1, the position where addLoading appended the placeholder.
        isLoaderVisible = false;
        int position = conversations.size() - 1;
        ConversationHolder conversation = conversations.get(position);
        if (conversation != null) {
            conversations.remove(position);
            notifyItemRemoved(position);
        }
    }
}
