package com.valdetec.texter.activities.main.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.activities.main.v2.messaging.MessageUtils;
import com.valdetec.texter.components.MessagingComponent;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.linkify.CustomLinkify;
import com.valdetec.texter.linkify.LinkClickListener;
import com.valdetec.texter.linkify.LinkLongClickListener;
import com.valdetec.texter.util.MobileSdkTranslatorHelperKt;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

import valdetec.mobile.translator.TranslatedMessage;

/**
 * Adapter for one conversation: regular message rows first, then the scheduled-message rows, the
 * first of which also carries the show/hide label. The scheduled rows after the label live in
 * removedItems and are in messageHolderList only while expanded.
 */
public class MessagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MessagesRecyclerViewAdapter.class.getSimpleName();

    /**
     * These are internal state codes returned by getMessageState and compared only in this class.
     * They are not statusCode values.
     */
    private static final int STATE_TEMP = 200; //reference if statusCode is null
    private static final int STATE_SENT = 204;
    private static final int STATE_SENDING_ERROR = 216;
    private static final int STATE_SERVER_ERROR = 208;
    private static final int STATE_SENDING = 202;

    /**
     * These are view types. Holder types are mapped onto them in getItemViewType.
     */
    private static final int TYPE_OUTBOUND = 2;
    private static final int TYPE_INBOUND = 4;
    public static final int TYPE_SCHEDULED = 6;
    private android.content.Context context;
    private List<MessageHolder> messageHolderList;
    private RequestManager glideRequestManager;
    private CustomMessageItemClickListener messageClickListener;
    private CustomMessageItemLongClickListener messageLongClickListener;
    private CustomMessageItemClickListener clickStatusRetryListener;
    private View.OnClickListener imageClickListener;
    private LinkClickListener linkClickListener;
    private ActivityHelper activityHelper;
    private boolean isGroup, isMultiuser, isTollFree;
    /**
     * Regular messages only, kept in step with updateMessageListItems.
     */
    private List<MessageHolder> messageList = new ArrayList<>();
    /**
     * Scheduled rows that can be collapsed. They are kept here both while hidden and while shown,
     * so hiding can remove exactly these.
     */
    private List<MessageHolder> removedItems = new ArrayList<>();
    private String delimiter;
    private String status;
    private RecyclerView mRecyclerView;
    /**
     * 60000 ms. This is the grouping window used by showFooterForCurrentMessage.
     */
    private long MAX_DURATION = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * First scheduled holder. It stays in the list while collapsed so the toggle label remains
     * visible.
     */
    private MessageHolder scheduledMessageHolderWithLabel;
    /**
     * Starts collapsed until updateScheduledMessageHolderList is called with isHidden false or the
     * label is tapped.
     */
    private boolean scheduledMessageHidden = true;
    private boolean isTranslatorEnabled;

    public MessagesRecyclerViewAdapter(android.content.Context context,
                                       List<MessageHolder> messageHolderList,
                                       RequestManager glideRequestManager,
                                       ActivityHelper activityHelper,
                                       CustomMessageItemClickListener messageClickListener,
                                       CustomMessageItemLongClickListener messageLongClickListener,
                                       CustomMessageItemClickListener clickStatusRetryListener,
                                       LinkClickListener clickListener,
                                       View.OnClickListener imageClickListener,
                                       boolean isGroup) {
        this.messageHolderList = messageHolderList;
        this.context = context;
        this.glideRequestManager = glideRequestManager;
        this.activityHelper = activityHelper;
        this.messageClickListener = messageClickListener;
        this.messageLongClickListener = messageLongClickListener;
        this.clickStatusRetryListener = clickStatusRetryListener;
        this.linkClickListener = clickListener;
        this.imageClickListener = imageClickListener;
        this.isGroup = isGroup;
        this.isMultiuser = SessionSaver.getInstance(context.getApplicationContext()).isMultiuser();
        this.isTollFree =SessionSaver.getInstance(context.getApplicationContext()).isTollFree();
        delimiter = context.getString(R.string.message_status_separator);
        // The status suffix reads as delivered for toll-free sessions and sent otherwise.
        status = context.getString(isTollFree ? R.string.message_status_delivered : R.string.message_status_sent);
        // Stable ids come from getItemId, so each row's id must stay the same across updates for
        // the same message.
        setHasStableIds(true);
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * Necessary to obtain RecyclerView instance.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // scrollToPosition uses this and needs the adapter to be attached first.
        mRecyclerView = recyclerView;
    }

    public boolean getScheduledMessageHiddenState() {
        return scheduledMessageHidden;
    }

    /**
     * mRecyclerView is null until onAttachedToRecyclerView runs.
     */
    private void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder;

        // Any view type other than inbound and scheduled falls back to the item_message_zo layout.
        switch (viewType) {
            case TYPE_INBOUND:
                view = layoutInflater.inflate(R.layout.item_message_unread, parent, false);
                break;
            case TYPE_SCHEDULED:
                view = layoutInflater.inflate(R.layout.item_scheduled_message, parent, false);
                break;
            default:
                view = layoutInflater.inflate(R.layout.item_message_zo, parent, false);
        }

        // 6 is TYPE_SCHEDULED.
        if (viewType == 6) {
            viewHolder = new ScheduledMessageHolder(view);
        } else {
            viewHolder = new MessageItemHolder(view);
        }

        return viewHolder;

    }

    @Override
    public long getItemId(int position) {
        MessageHolder messageHolder = messageHolderList.get(position);

        // Holder type 3 is a scheduled row, which has no message, so it is keyed by its scheduled
        // time in milliseconds.
        if (messageHolder.type != MessageHolder.SCHEDULED) {
            long uniqueId;

            if (messageHolder.message.externalId != null && !messageHolder.message.externalId.isEmpty()) {
                // Masking with Long.MAX_VALUE clears the sign bit so the id is never negative. For
                // example, high bits 0x8000000000000001 become 1. UUID.fromString throws
                // IllegalArgumentException when externalId is not in UUID form.
                uniqueId = UUID.fromString(messageHolder.message.externalId).getMostSignificantBits() & Long.MAX_VALUE;
            } else if (messageHolder.message.id != -1L) {
                uniqueId = messageHolder.message.id;
            } else {
                uniqueId = UUID.fromString(messageHolder.message.uuid).getMostSignificantBits() & Long.MAX_VALUE;
            }

            return uniqueId;
        } else {
            return messageHolder.scheduledMessage.scheduledTime.getTime();
        }
    }

    @Override
    public int getItemViewType(int position) {
        Integer messageHolderType = messageHolderList.get(position).type;
        int type;

        // The holder type and the view type are different numbering schemes. Holder type
        // TYPE_OUTBOUND (2) gets view type TYPE_INBOUND (4) and the item_message_unread layout,
        // holder type 3 gets TYPE_SCHEDULED, and every other holder type gets view type
        // TYPE_OUTBOUND and the item_message_zo layout.
        switch (messageHolderType) {
            case TYPE_OUTBOUND:
                type = TYPE_INBOUND;
                break;
            case 3:
                type = TYPE_SCHEDULED;
                break;
            default:
                type = TYPE_OUTBOUND;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MessageHolder messageHolder = messageHolderList.get(position);
        Log.i("ScheduledMessages", "Size is: " + messageHolderList.size());
        Log.i("ScheduledMessages", "Position is: " + position + " Type is: " + holder.getItemViewType());
        // 6 is TYPE_SCHEDULED. Every other view type is bound by MessageItemHolder.
        if (holder.getItemViewType() == 6) {
            ScheduledMessageHolder scheduledMessageHolder = (ScheduledMessageHolder) holder;
            scheduledMessageHolder.bindData(messageHolder);
            setListeners(scheduledMessageHolder, messageHolder);
        } else {
            MessageItemHolder messageItemHolder = (MessageItemHolder) holder;
            messageItemHolder.bindData(messageHolder);
            setListeners(messageItemHolder, messageHolder);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (holder instanceof MessageItemHolder) {
            MessageItemHolder messageItemHolder = (MessageItemHolder) holder;

            // With no payload, the super call does a full bind through the two-argument
            // onBindViewHolder.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(messageItemHolder, position, payloads);
            } else {
                // Only the first payload is read, and it must be a Bundle. Each key present (READ,
                // STATUS, BODY) refreshes just that part of the row.
                Bundle bundle = (Bundle) payloads.get(0);
                MessageHolder messageHolder = messageHolderList.get(position);

                for (String key : bundle.keySet()) {
                    if (key.equals("READ")) {
                        messageItemHolder.setRead(messageHolder.type, messageHolder.message.read);
                    }

                    if (key.equals("STATUS")) {
                        // Same child-of-thread test as in bindData.
                        boolean isGroup = !messageHolder.message.isParent && messageHolder.message.parentId != 0;
                        int messageState = getMessageState(messageHolder.message.statusCode, messageHolder.message.transmissionState);
                        // The position comes from indexOf, so holders need to be unique in the
                        // list for the footer to match the right row.
                        boolean showFooterForCurrentMessage = showFooterForCurrentMessage(messageHolder.message, messageHolderList.indexOf(messageHolder), messageState);
                        messageItemHolder.updateMessageStatus(messageState, messageHolder.type, messageHolder.getOperatorName(), messageHolder.message.date, isGroup, showFooterForCurrentMessage);
                    }

                    if (key.equals("BODY")) {
                        messageItemHolder.updateTextBody(messageHolder);
                    }
                }

                // Click handlers capture the holder, so they are set again on every partial bind.
                setListeners(messageItemHolder, messageHolder);
            }
        } else {
            // Scheduled rows have no partial update and are always fully rebound.
            MessageHolder messageHolder = messageHolderList.get(position);
            ScheduledMessageHolder scheduledMessageHolder = (ScheduledMessageHolder) holder;
            scheduledMessageHolder.bindData(messageHolder);
            setListeners(scheduledMessageHolder, messageHolder);
        }
    }

    /**
     * Decides whether this row shows its timestamp/status footer or is grouped under the next row.
     * Errored rows never show it, because they show the error view instead. A row shows it when it
     * is last, when the next row has no message, when the MO/ZO kind changes, when two positive
     * operator ids differ, or when the next row errored or is at least MAX_DURATION later. For
     * example, rows at 10:00:10 and 10:00:50 are 40000 ms apart, so the first is grouped, while a
     * 60000 ms gap shows its footer.
     */
    private boolean showFooterForCurrentMessage(Message message, int currentPosition, int state) {
        // needs this flag to confirm that we need to hide the timestamp and the status, in case has problem with the message delivery
        if (state == STATE_SENDING_ERROR || state == STATE_SERVER_ERROR) {
            return false;
        } else {
            // Rows that are neither "MO" nor have parentId 0 always keep their footer (see the
            // final else).
            if (message.type.equals("MO") || message.parentId == 0) {
                int nextItemIndex = currentPosition + 1;

                // we want to show the timestamp and the status of this message, if this one it's the last one in the list
                if (nextItemIndex < getItemCount()) {
                    MessageHolder nextItem = messageHolderList.get(nextItemIndex);

                    // we also need to check if this item is different then null
                    if (nextItem != null) {
                        Message nextMessage = nextItem.message;

                        // needs this check, because the next item could also be the scheduled message header
                        if (nextMessage != null) {
                            // we need to show the timestamp and the status, in case the previous message is from client, and the next is from valdetec, in this way we will display also the status of the first message
                            if (nextMessage.type.equals("MO") && message.type.equals(MessagingComponent.MESSAGE_TYPE_OUTBOUND)) {
                                return true;
                                // same approach if the previous message is from valdetec and the next is from client
                            } else if (nextMessage.type.equals(MessagingComponent.MESSAGE_TYPE_OUTBOUND) && message.type.equals("MO")) {
                                return true;
                            } else {
                                // we will group the messages if they were sent in the same minute
                                long timeDifference = nextMessage.date.getTime() - message.date.getTime();

                                // in case the next message has problem with the delivery, we have to show the timestamp and the status of this one
                                int nextItemState = getMessageState(nextMessage.statusCode, nextMessage.transmissionState);

                                //so we need to show the timestamp and the status, in case the previous message was one which belongs to a child, and the current one belongs to a different child
                                if ((message.operatorId > 0 && nextMessage.operatorId > 0) && message.operatorId != nextMessage.operatorId) {
                                    return true;
                                } else {
                                    if (nextItemState == STATE_SENDING_ERROR || nextItemState == STATE_SERVER_ERROR
                                            || timeDifference >= MAX_DURATION) {
                                        return true;
                                    }
                                }
                            }
                            //in case the next item is the scheduled message header then we should display the status and timestamp of this message
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                    // in case we don't have a next item, so this one it's the last one in the current messages list, then we will show the timestamp and the status.
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }

        // Reached only when the next row is the same kind, from the same or an unset operator, not
        // errored, and less than a minute later.
        return false;
    }

    @Override
    public int getItemCount() {
        return messageHolderList.size();
    }

    public ActivityHelper getActivityHelper() {
        return activityHelper;
    }

    /**
     * The diff compares the current list, which may include scheduled rows, against
     * newMessageList, which holds only regular messages. The label row, and the expanded scheduled
     * rows when shown, are appended again afterwards.
     */
    public void updateMessageListItems(List<MessageHolder> newMessageList, boolean isNewList, boolean isTranslatorEnabled) {
        this.isTranslatorEnabled = isTranslatorEnabled;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(messageHolderList,
                newMessageList));

        //dispatch the changes, then clear the list and add all the new data
        diffResult.dispatchUpdatesTo(this);
        // messageHolderList is the list passed to the constructor, so the caller's list is emptied
        // and refilled here as well.
        messageHolderList.clear();
        messageHolderList.addAll(newMessageList);

        if (scheduledMessageHolderWithLabel != null) {
            messageHolderList.add(scheduledMessageHolderWithLabel);
            if (!scheduledMessageHidden) {
                addHiddenItemsToList();
            }
        }

        // This copy holds regular messages only. Its size is the position of the scheduled label
        // row, and ScheduledMessageHolder compares against that position.
        messageList = new ArrayList<>(newMessageList);

        if (isNewList) {
            // A new conversation needs a full rebind on top of the dispatched diff.
            notifyDataSetChanged();
        }
    }

    /**
     * The first element becomes the label row and the rest go into removedItems. An empty list
     * makes get(0) throw IndexOutOfBoundsException. The whole list is notified at the end.
     */
    public void updateScheduledMessageHolderList(List<MessageHolder> scheduledMessageHolderList, boolean isHidden) {
        //save this item in order to remove the label later on
        scheduledMessageHolderWithLabel = scheduledMessageHolderList.get(0);

        // Repeated calls must not append the label row twice.
        if (messageHolderList.indexOf(scheduledMessageHolderWithLabel) == -1) {
            messageHolderList.add(scheduledMessageHolderWithLabel);
        }

        //clear the list before adding the new items
        removedItems.clear();

        // Starts at 1 so the label row is never among the items that get hidden.
        for (int i = 1; i < scheduledMessageHolderList.size(); i++) {
            MessageHolder item = scheduledMessageHolderList.get(i);
            removedItems.add(item);
        }

        // With isHidden true the existing hidden state is left unchanged, not forced to true.
        if (!isHidden) {
            scheduledMessageHidden = false;
            //add the items to messageHolderList
            addHiddenItemsToList();
        }

        Log.d("Scheduled Messaging", "Refreshing adapter with scheduled messages: " + scheduledMessageHolderList.size());

        //notify that the label and the appended rows changed
        notifyDataSetChanged();
    }

    public class MessageItemHolder extends RecyclerView.ViewHolder {

        View parent;

        LinearLayout linearLayout;

        TextView timestampView;
        TextView bodyView;
        TextView bodyFooter;
        TextView retryView;
        TextView errorView;
        LinearLayout dividerGroup;
        TextView dividerText;
        LinearLayout attachmentView;

        MessageItemHolder(View itemView) {
            super(itemView);
            this.parent = itemView;

            timestampView = itemView.findViewById(R.id.item_message_timestamp);
            bodyView = itemView.findViewById(R.id.item_message_body);
            bodyFooter = itemView.findViewById(R.id.message_body_footer);
            errorView = itemView.findViewById(R.id.item_message_error);
            retryView = itemView.findViewById(R.id.item_message_retry_button);
            attachmentView = itemView.findViewById(R.id.item_message_attachment_layout);
            linearLayout = itemView.findViewById(R.id.item_message_bubble_wrapper);
            dividerGroup = itemView.findViewById(R.id.divider_group);
            dividerText = itemView.findViewById(R.id.divider_text);
        }

        /**
         * The row view carries its holder as its tag.
         */
        void bindData(MessageHolder messageHolder) {
            parent.setTag(messageHolder);

            //Date
            Date itemDate = messageHolder.message.date;

            //in case we have only one item in the list, we should display the date separator
            if (getItemCount() == 1) {
                dividerGroup.setVisibility(View.VISIBLE);
                String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                dividerText.setText(dividerTextContent);
                //in case we have more then one item in list, we should check the locations of items and based on that decide if we should display the separator
            } else if (getItemCount() > 1) {
                // Position comes from indexOf, not the adapter position. A date divider shows when
                // the row is first or on a different day of the year than the previous row.
                int currentPosition = messageHolderList.indexOf(messageHolder);
                int previousPosition = currentPosition - 1;

                //in case the current position is greater then 0 means that we have an item before the current one
                if (previousPosition >= 0) {
                    int previousItemDay = messageHolderList.get(previousPosition).getDayOfYear();
                    int currentItemDay = messageHolder.getDayOfYear();

                    //in case the current item was sent in the same day like the previous one, means that we don't want to show again the date
                    if (currentItemDay == previousItemDay) {
                        dividerGroup.setVisibility(View.GONE);
                        //otherwise we want to display the date
                    } else {
                        dividerGroup.setVisibility(View.VISIBLE);
                        String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                        dividerText.setText(dividerTextContent);
                    }
                }
                //in case the current position is 0 it means that we don't have any previous item, so we will display the date
                else {
                    dividerGroup.setVisibility(View.VISIBLE);
                    String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                    dividerText.setText(dividerTextContent);
                }
            } else {
                dividerGroup.setVisibility(View.GONE);
            }

            //Read
            int type = messageHolder.type;
            boolean read = messageHolder.message.read;
            // Only holder type TYPE_OUTBOUND rows change background for read or unread.
            setRead(type, read);

            //Status
            // the group icon is shown for child messages of a message thread
            boolean isGroup = !messageHolder.message.isParent && messageHolder.message.parentId != 0;
            int state = getMessageState(messageHolder.message.statusCode, messageHolder.message.transmissionState);
            boolean showFooterForCurrentMessage = showFooterForCurrentMessage(messageHolder.message, messageHolderList.indexOf(messageHolder), state);
            updateMessageStatus(state, messageHolder.type, messageHolder.getOperatorName(), messageHolder.message.date, isGroup,
                    showFooterForCurrentMessage);

            //Body
            updateTextBody(messageHolder);

            //Attachments
            updateImageView(context, messageHolder);
        }

        /**
         * The received read/unread backgrounds apply to holder type TYPE_OUTBOUND only. Other
         * types keep their layout's background.
         */
        private void setRead(int type, boolean isRead) {
            if (type == TYPE_OUTBOUND) {
                linearLayout.setBackgroundResource(isRead ? R.drawable.bg_message_received_read : R.drawable.bg_message_received_unread);
            }
        }

        /**
         * If retry is available, the error view is showed with the button.
         */
        private void setErrorWithRetry(boolean isRetryAvailable) {
            errorView.setText(context.getString(R.string.message_not_sent));
            errorView.setVisibility(View.VISIBLE);
            // findViewById returns null when the inflated layout has no retry button.
            if (isRetryAvailable && retryView != null) {
                retryView.setVisibility(View.VISIBLE);
            }
            timestampView.setText("");
            timestampView.setVisibility(View.GONE);
        }

        /**
         * Clear the error notification.
         */
        private void clearError() {
            errorView.setText("");
            errorView.setVisibility(View.GONE);
            if (retryView != null) {
                retryView.setVisibility(View.GONE);
            }
            // updateStatusView may immediately change this to INVISIBLE or GONE.
            timestampView.setVisibility(View.VISIBLE);
        }

        /**
         * Only holder type 1 rows get the operator-name prefix (when multiuser) and the status
         * suffix. In STATE_SENT that gives name + delimiter + time + delimiter + status. The error
         * states return early and ignore showFooterForCurrentMessage.
         */
        private void updateMessageStatus(int state, int viewType, String name, Date messageDate, boolean isGroup, boolean showFooterForCurrentMessage) {
            Log.d("MESSAGE_ADAPTER", "isGroup=" + MessagesRecyclerViewAdapter.this.isGroup + " state=" + state);

            String messageTimeStamp = "";
            String operatorName = "";
            String messageStatus = "";

            boolean animate = true;

            //we will prefix the message if we are having multiple users on a single device
            if (viewType == 1 && isMultiuser && StringUtils.isNotBlank(name)) {
                operatorName = name + delimiter;
            }

            String formattedDate = activityHelper.getTimestampConverter().convert(messageDate, null);

            //we will show the status in order to have visual feedback that the message was sent successfully
            if (viewType == 1) {
                messageStatus = delimiter + status;
            }

            switch (state) {
                // No timestamp text, so updateStatusView keeps the space with INVISIBLE.
                case STATE_TEMP:
                    animate = false;
                    break;
                // Sending shows the time without the status suffix, faded in.
                case STATE_SENDING:
                    messageTimeStamp = operatorName + formattedDate;
                    break;
                case STATE_SENT:
                    messageTimeStamp = operatorName + formattedDate + messageStatus;
                    animate = false;
                    break;
                case STATE_SERVER_ERROR:
                    setErrorWithRetry(false);
                    return;
                case STATE_SENDING_ERROR:
                    setErrorWithRetry(true);
                    return;
                default:
                    animate = false;
            }

            updateStatusView(messageTimeStamp, isGroup, animate, showFooterForCurrentMessage);
        }

        /**
         * When showFooterForCurrentMessage is false the timestamp is GONE. A blank status keeps
         * the line's space with INVISIBLE.
         */
        private void updateStatusView(String status, boolean isGroup, boolean animate, boolean showFooterForCurrentMessage) {
            clearError();
            if (showFooterForCurrentMessage) {
                if (StringUtils.isNotBlank(status)) {
                    // Group rows get the group icon on the left, and other rows have the icon
                    // cleared.
                    timestampView.setCompoundDrawablesWithIntrinsicBounds(isGroup ? R.drawable.group_status_icon : 0, 0, 0, 0);
                    timestampView.setText(status);
                    if (animate) {
                        animateTimesatamp(timestampView);
                    }
                } else {
                    timestampView.setVisibility(View.INVISIBLE);
                    timestampView.setText("");
                }
            } else {
                timestampView.setVisibility(View.GONE);
            }
        }

        /**
         * A single attachmentKey is loaded from local storage into one image view. Otherwise every
         * attachment for the message id is loaded into the layout.
         */
        private void updateImageView(Context context, MessageHolder messageHolder) {
            if (!messageHolder.message.hasAttachments) {
                attachmentView.setVisibility(View.GONE);
                return;
            }

            attachmentView.removeAllViews();
            attachmentView.setVisibility(View.VISIBLE);

            // The layout is already visible and empty when context is null.
            if (context == null) {
                return;
            }

            GlideLoader glideLoader = GlideLoader.getInstance(context.getApplicationContext());
            if (messageHolder.message.attachmentKey != null) {
                //One Attachment
                ImageView item;
                if (attachmentView.getChildCount() < 1) {
                    item = glideLoader.createBlankImageView(messageHolder.message.id, context);
                    attachmentView.addView(item);
                } else {
                    item = (ImageView) attachmentView.getChildAt(0);
                    try {
                        // Clearing stops an earlier request from landing in this reused view.
                        glideRequestManager.clear(item); // cancel the previous load
                    } catch (IllegalArgumentException ex) {
                        FirebaseCrashlytics.getInstance().log("==W Glide can't cancel pending load at messages list.");
                        Log.e(TAG, "Glide can't cancel pending load at messages list", ex);
                    }
                }

                item.setOnClickListener(imageClickListener);
                glideLoader.loadLocalImageByAttachmentKey(glideRequestManager, messageHolder.message.attachmentKey, item);
            } else {
                glideLoader.loadAllImageAttachments(messageHolder.message.id, attachmentView, glideRequestManager, imageClickListener);
            }
        }

        /**
         * Blank or null bodies hide the body view.
         */
        private void updateTextBody(MessageHolder messageHolder) {
            if (messageHolder.message.body == null) {
                hideBody();
                return;
            }

            // A leading literal "null" (4 characters) is cut off, so "nullHi" becomes "Hi". The
            // holder's body is changed in place, so later binds see the shortened text.
            if (messageHolder.message.body.startsWith("null")) {
                messageHolder.message.body = messageHolder.message.body.substring(4);
            }

            if (StringUtils.isBlank(messageHolder.message.body)) {
                hideBody();
            } else {
                TranslatedMessage translatedMessage = messageHolder.translatedMessage;

                // Translation shows only when enabled, on holder type TYPE_OUTBOUND, and when a
                // translation exists. An empty translated text falls back to the original body.
                if (isTranslatorEnabled && messageHolder.type == TYPE_OUTBOUND && translatedMessage != null) {
                    String translatedBody = translatedMessage.getTranslatedText();
                    if (!StringUtil.isNullOrEmpty(translatedBody)) {
                        bodyView.setText(translatedBody.trim());
                    } else {
                        bodyView.setText(messageHolder.message.body.trim());
                    }

                    Boolean success = translatedMessage.getSuccess();
                    bodyFooter.setVisibility(View.VISIBLE);

                    // The footer names the source language on success and shows the failure text
                    // otherwise.
                    if (success) {
                        bodyFooter.setText(getMessageBodyFooter(translatedMessage));
                    } else {
                        bodyFooter.setText(context.getString(R.string.message_footer_translation_failed));
                    }
                } else {
                    bodyView.setText(messageHolder.message.body.trim());
                    bodyFooter.setVisibility(View.GONE);
                }

                bodyView.setVisibility(View.VISIBLE);
                // Long-pressing a link acts like long-pressing the bubble.
                CustomLinkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS,
                        MessagesRecyclerViewAdapter.this.linkClickListener,
                        new LinkLongClickListener() {
                            @Override
                            public void onLinkLongClicked(View v) {
                                messageLongClickListener.onItemLongClick(v, messageHolder);
                            }
                        }
                );
            }
        }

        private void hideBody() {
            bodyView.setText("");
            bodyView.setVisibility(View.GONE);
        }

        /**
         * Uses the readable language name for the source code, falling back to the raw code. With
         * no translation or no source code the string is formatted with null.
         */
        private String getMessageBodyFooter(TranslatedMessage translatedMessage) {
            String from = null;
            if (translatedMessage != null) {
                if (translatedMessage.getFrom() != null) {
                    String languageName = MobileSdkTranslatorHelperKt.getLanguageNameForCode(translatedMessage.getFrom());
                    if (languageName == null) {
                        languageName = translatedMessage.getFrom();
                    }
                    from = languageName;
                }
            }
            return context.getString(R.string.message_body_footer, from);
        }

        /**
         * Fades in over 500 ms. fillAfter keeps the final alpha after the animation ends.
         */
        private void animateTimesatamp(TextView timestampView) {
            timestampView.setVisibility(View.INVISIBLE);
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(500);
            fadeInAnimation.setRepeatCount(0);
            timestampView.startAnimation(fadeInAnimation);
        }

    }

    class ScheduledMessageHolder extends RecyclerView.ViewHolder {

        View parent;

        LinearLayout linearLayout;

        TextView timestampView;
        TextView bodyView;
        LinearLayout scheduled_message_label_layout;
        TextView scheduled_message_label;

        LinearLayout dividerGroup;
        TextView dividerText;
        LinearLayout attachmentView;
        RelativeLayout scheduledMessageTimestampWrapper;

        public ScheduledMessageHolder(@NonNull View itemView) {
            super(itemView);
            this.parent = itemView;

            scheduledMessageTimestampWrapper = itemView.findViewById(R.id.item_message_info_wrapper);
            timestampView = itemView.findViewById(R.id.item_message_timestamp);
            bodyView = itemView.findViewById(R.id.item_message_body);
            attachmentView = itemView.findViewById(R.id.item_message_attachment_layout);
            linearLayout = itemView.findViewById(R.id.item_message_bubble_wrapper);
            dividerGroup = itemView.findViewById(R.id.divider_group);
            dividerText = itemView.findViewById(R.id.divider_text);
            scheduled_message_label_layout = itemView.findViewById(R.id.scheduled_message_label_layout);
            scheduled_message_label = itemView.findViewById(R.id.scheduled_message_label);
        }

        @SuppressLint("SetTextI18n")
        public void bindData(MessageHolder messageHolder) {
            parent.setTag(messageHolder);

            ScheduledMessage scheduledMessage = messageHolder.scheduledMessage;
            int currentPosition = messageHolderList.indexOf(messageHolder);
            // Regular message count, which is also the label row's position.
            int itemListSize = messageList.size();

            // The label row sits right after the regular messages. It is dropped from removedItems
            // so that collapsing never removes the row holding the toggle.
            if (currentPosition == itemListSize) {
                //remove the current item from removedItemsList
                removedItems.remove(messageHolder);

                scheduled_message_label_layout.setVisibility(View.VISIBLE);

                //in case the scheduled messages ui it's hidden, we should hide all the elements from the message row
                if (scheduledMessageHidden) {
                    // While collapsed, only the label of this row stays visible.
                    linearLayout.setVisibility(View.GONE);
                    scheduledMessageTimestampWrapper.setVisibility(View.GONE);
                } else {
                    //update the label text after a short delay
                    scheduled_message_label.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduled_message_label.setText(R.string.hide_scheduled_messages);
                        }
                    }, 300);

                    setDividerVisibility(messageHolder, currentPosition);
                }
            } else {
                setDividerVisibility(messageHolder, currentPosition);
                scheduled_message_label_layout.setVisibility(View.GONE);
            }

            // A null body leaves bodyView as it was.
            if (scheduledMessage.body != null) {
                if (scheduledMessage.body.trim().isEmpty()) {
                    bodyView.setVisibility(View.GONE);
                } else {
                    String replacedMessage = MessageUtils.updateMessageBodyWithCustomFields(scheduledMessage.body.trim(), false);
                    bodyView.setText(replacedMessage);
                    bodyView.setVisibility(View.VISIBLE);
                }
            }

            // The label is the session user's first and last name, then the separator and the
            // scheduled time.
            String timestampLabel = context.getString(R.string.scheduled_by_timestamp_label, SessionSaver.getInstance(context).getFirstName()
                    + " " + SessionSaver.getInstance(context).getLastName());
            timestampLabel += context.getString(R.string.message_status_separator) + activityHelper.getTimestampConverter().convert(scheduledMessage.scheduledTime, null);
            timestampView.setText(timestampLabel);

            //add the font to timestampView
            Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/proximanova-regular.otf");
            timestampView.setTypeface(face);

            // The flag is flipped after showHiddenItems or hideScheduledMessageItems.
            // notifyDataSetChanged only schedules the rebind, so the rebind already sees the new
            // value.
            scheduled_message_label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle analyticsBundle = null;
                    //in case the scheduled message is hidden, we should show the message row and modify the label text
                    if (scheduledMessageHidden) {
                        // currentPosition is the one captured at bind time, not looked up at click
                        // time.
                        showHiddenItems(messageHolder, currentPosition);
                        FirebaseAnalytics.getInstance(context).logEvent("Conversation__SchMessages_Show", analyticsBundle);
                    } else {
                        hideScheduledMessageItems();
                        FirebaseAnalytics.getInstance(context).logEvent("Conversation__SchMessages_Hide", analyticsBundle);
                    }

                    //invert the boolean value of scheduledMessageHidden
                    scheduledMessageHidden = !scheduledMessageHidden;
                }
            });

            updateImageView(context, messageHolder);
        }

        /**
         * Rows are appended at the end, so the full notify covers both the inserted rows and the
         * label change before scrolling to the new last row.
         */
        private void showHiddenItems(MessageHolder messageHolder, int currentPosition) {
            linearLayout.setVisibility(View.VISIBLE);
            scheduledMessageTimestampWrapper.setVisibility(View.VISIBLE);
            setDividerVisibility(messageHolder, currentPosition);

            //add hidden items back to the adapter list
            addHiddenItemsToList();
            notifyDataSetChanged();
            scrollToPosition(getItemCount() - 1);
        }

        /**
         * Will hide all the scheduled message items.
         */
        private void hideScheduledMessageItems() {
            // The label row stays in the list, so its own bubble, time and divider are hidden
            // directly.
            linearLayout.setVisibility(View.GONE);
            scheduledMessageTimestampWrapper.setVisibility(View.GONE);
            dividerGroup.setVisibility(View.GONE);
            //we will remove all the items from the recycler view
            removeHiddenItemsFromList();
            //notify adapter, that we have deleted some items from the current list, and that the message label has changed
            notifyDataSetChanged();
            // scrollToPosition needs the adapter to be attached to a RecyclerView.
            scrollToPosition(getItemCount() - 1);

            //update the label text after a short delay
            scheduled_message_label.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduled_message_label.setText(R.string.show_scheduled_messages);
                }
            }, 300);
        }

        /**
         * The method will identify all the possible situations in which we should display the date
         * separator.
         */
        private void setDividerVisibility(MessageHolder messageHolder, int currentPosition) {
            final Date itemDate = messageHolder.scheduledMessage.scheduledTime;

            //in case we have only one item in the list, we should display the date separator
            if (getItemCount() == 1) {
                dividerGroup.setVisibility(View.VISIBLE);
                String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                dividerText.setText(dividerTextContent);
                //in case we have more then one item in list, we should check the locations of items and based on that decide if we should display the separator
            } else if (getItemCount() > 1) {
                int previousPosition = currentPosition - 1;

                //in case the current position is greater then 0 means that we have an item before the current one
                if (previousPosition >= 0) {
                    int previousItemDay = messageHolderList.get(previousPosition).getDayOfYear();
                    int currentItemDay = messageHolder.getDayOfYear();

                    // The first scheduled row, the label, always shows a date divider even on the
                    // same day as the last regular message.
                    if (currentPosition == messageList.size()) {
                        dividerGroup.setVisibility(View.VISIBLE);
                        String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                        dividerText.setText(dividerTextContent);
                        //in case the current item was sent in the same day like the previous one, means that we don't want to show again the date
                    } else if (currentItemDay == previousItemDay) {
                        dividerGroup.setVisibility(View.GONE);
                        //otherwise we want to display the date
                    } else {
                        dividerGroup.setVisibility(View.VISIBLE);
                        String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                        dividerText.setText(dividerTextContent);
                    }
                }
                //in case the current position is 0 it means that we don't have any previous item, so we will display the date
                else {
                    dividerGroup.setVisibility(View.VISIBLE);
                    String dividerTextContent = TexterStringUtil.getDividerText(context, itemDate);
                    dividerText.setText(dividerTextContent);
                }
            } else {
                dividerGroup.setVisibility(View.GONE);
            }
        }

        /**
         * A single image is kept and reused. Any other child views are removed first, and its
         * pending load is cleared before reloading.
         */
        private void updateImageView(Context context, MessageHolder messageHolder) {
            if (StringUtil.isNullOrEmpty(messageHolder.scheduledMessage.attachmentsKeys)) {
                attachmentView.setVisibility(View.GONE);
                return;
            } else if (attachmentView.getChildCount() > 1) {
                attachmentView.removeAllViews();
            }

            attachmentView.setVisibility(View.VISIBLE);

            if (context == null) {
                return;
            }

            GlideLoader glideLoader = GlideLoader.getInstance(context.getApplicationContext());
            ImageView item;

            if (attachmentView.getChildCount() < 1) {
                item = glideLoader.createBlankImageView(0, context);
                attachmentView.addView(item);
            } else {
                item = (ImageView) attachmentView.getChildAt(0);
                try {
                    // cancel the previous load
                    glideRequestManager.clear(item);
                } catch (IllegalArgumentException ex1) {
                    FirebaseCrashlytics.getInstance().log("==W Glide can't cancel pending load at messages list.");
                    Log.e(TAG, "Glide can't cancel pending load at messages list", ex1);
                }
                // Height is reset for the reused view before the new load.
                item.setMinimumHeight(glideLoader.getAttachmentHeight(0));
                item.setMaxHeight(glideLoader.getAttachmentHeight(0));
            }

            glideLoader.loadImageByUrl(glideRequestManager, messageHolder.scheduledMessage.attachmentsUrls, item, null);
        }
    }

    /**
     * The position is read at click time through getAdapterPosition, not captured at bind time.
     */
    private void setListeners(@NonNull ScheduledMessageHolder viewHolder, MessageHolder messageHolder) {
        viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageClickListener.onItemClick(v, messageHolder, viewHolder.getAdapterPosition());
            }
        });

        viewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                messageLongClickListener.onItemLongClick(v, messageHolder);
                return true;
            }
        });
    }

    /**
     * retryView can be null, so its listener is set only when it exists.
     */
    private void setListeners(MessageItemHolder viewHolder, MessageHolder messageHolder) {
        if (viewHolder.retryView != null) {
            viewHolder.retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStatusRetryListener.onItemClick(v, messageHolder, viewHolder.getAdapterPosition());
                }
            });
        }

        viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageClickListener.onItemClick(v, messageHolder, viewHolder.getAdapterPosition());
            }
        });

        viewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                messageLongClickListener.onItemLongClick(v, messageHolder);
                return true;
            }
        });
    }

    /**
     * Removes the message with the given id from the list.
     */
    public void removeItem(long messageId) {
        // Removes only the first holder whose message id matches. An id that is not found leaves
        // the list untouched.
        int index = -1;

        for (MessageHolder messageHolder : messageHolderList) {
            if (messageHolder.message != null && messageHolder.message.id == messageId) {
                index = messageHolderList.indexOf(messageHolder);
                break;
            }
        }

        if (index != -1) {
            messageHolderList.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Removes the scheduled row from both lists so a later expand does not add it back. Removing
     * the label row moves the label to the next scheduled row, or drops it with the last one. A
     * full rebind follows because removal can change the label and dividers.
     */
    public void removeItem(String taskId) {
        int index = -1;
        int indexInRemovedItemsList = -1;

        for (MessageHolder messageHolder : messageHolderList) {
            ScheduledMessage scheduledMessage = messageHolder.scheduledMessage;
            if (scheduledMessage != null) {
                if (scheduledMessage.taskId.equals(taskId)) {
                    index = messageHolderList.indexOf(messageHolder);
                    indexInRemovedItemsList = removedItems.indexOf(messageHolder);
                    break;
                }
            }
        }

        if (index != -1) {
            MessageHolder removed = messageHolderList.remove(index);
            if (indexInRemovedItemsList != -1) {
                removedItems.remove(indexInRemovedItemsList);
            }
            if (removed == scheduledMessageHolderWithLabel) {
                scheduledMessageHolderWithLabel = removedItems.isEmpty() ? null : removedItems.remove(0);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify; callers must call notifyDataSetChanged afterwards.
     */
    public void removeHiddenItemsFromList() {
        for (MessageHolder messageHolder : removedItems) {
            messageHolderList.remove(messageHolder);
        }
    }

    /**
     * Will add hidden scheduled message items to the main list if they're not already in it.
     */
    private void addHiddenItemsToList() {
        // Appends in removedItems order and skips rows already present, so calling this twice adds
        // nothing more.
        for (MessageHolder messageHolder : removedItems) {
            if (messageHolderList.indexOf(messageHolder) == -1) {
                messageHolderList.add(messageHolder);
            }
        }
    }

    /**
     * Maps statusCode first and transmissionState second. -100 gives STATE_TEMP, 0 gives
     * STATE_SENT, 5 or 7 give STATE_SERVER_ERROR, -1 gives STATE_SENDING_ERROR. Only for other
     * codes does PREPPING give STATE_SENDING and ERROR give STATE_SERVER_ERROR. Anything else,
     * including a null transmissionState, counts as sent.
     */
    private int getMessageState(int statusCode, String transmissionState) {

        //reference if statusCode is null
        if (statusCode == Message.MessageStatusCode.TEMP) {
            return STATE_TEMP;
        } else if (statusCode == Message.MessageStatusCode.NO_CONFIRMATION) {
            return STATE_SENT;
        } else if (statusCode == Message.MessageStatusCode.FAILED_1 || statusCode == Message.MessageStatusCode.FAILED_2) {
            return STATE_SERVER_ERROR;
        } else if (statusCode == Message.MessageStatusCode.ERROR) {
            return STATE_SENDING_ERROR;
        } else if (Message.MessageTransmissionState.PREPPING.toString().equals(transmissionState)) {
            return STATE_SENDING;
        } else if (Message.MessageTransmissionState.ERROR.toString().equals(transmissionState)) {
            return STATE_SERVER_ERROR;
        }

        return STATE_SENT;

    }

}
