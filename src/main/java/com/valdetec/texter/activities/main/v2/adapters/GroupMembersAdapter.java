/*
 * Shows a group conversation's member contacts in a RecyclerView, one row per Contact.
 * onCreateViewHolder inflates the row and GroupMemberHolder caches its views. onBindViewHolder
 * hands the contact at a position to bindData, which fills in the name, the formatted number and
 * the status markers, then wires a click that reports the contact to the supplied listener. The
 * holder reads the adapter's ActivityHelper, Context and validation map, and the constructor
 * stores the contacts list reference as given, which every later call reads.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.converter.ContactNameConverter;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.skin.ValdetecRoundImageView;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.StringUtil;

import java.util.List;
import java.util.Map;

public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.GroupMemberHolder> {

    final String TAG = GroupMembersAdapter.class.getName();
    private List<Contact> contacts;
    /**
     * Keyed by contact address and may be null; with a null map no row shows the info-missing
     * marker.
     */
    private Map<String, Boolean> contactsValidationResultMap;
    private Context context;
    private ActivityHelper activityHelper;
    private CustomContactItemClickListener listener;

    public GroupMembersAdapter(List<Contact> contacts, Map<String, Boolean> contactsValidationResultMap, Context context, ActivityHelper activityHelper, CustomContactItemClickListener listener) {
        this.contacts = contacts;
        this.contactsValidationResultMap = contactsValidationResultMap;
        this.context = context;
        this.activityHelper = activityHelper;
        this.listener = listener;
        // Stable ids come from getItemId, so each contact id in the list needs to be distinct for
        // RecyclerView to match rows across updates.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public GroupMemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.group_member_layout, parent, false);
        return new GroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupMemberHolder holder, int position) {

        Contact contact = contacts.get(position);
        holder.bindData(contact);

        // Only the final row hides its separator, and INVISIBLE keeps its space so the row height
        // is unchanged. Every other row sets VISIBLE again because a recycled holder may last have
        // been the final row.
        if (position == contacts.size() - 1) {
            holder.bottomSeparator.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomSeparator.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The anonymous listener captures the contact for this position, so a click
                // reports the contact that was bound at that time.
                listener.onItemClick(view, contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public ActivityHelper getActivityHelper() {
        return activityHelper;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public long getItemId(int position) {
        return contacts.get(position).getId();
    }

    public class GroupMemberHolder extends RecyclerView.ViewHolder {

        ValdetecRoundImageView contactImage;
        View bottomSeparator;
        ImageView contactNextArrow, optedoutView, blockedView, contactInfoMissingView;
        TextView contactName, contactNumber;

        Contact contact;

        GroupMemberHolder(@NonNull View itemView) {
            super(itemView);
            contactImage = itemView.findViewById(R.id.item_conversation_face);
            contactName = itemView.findViewById(R.id.item_contact_name);
            contactNumber = itemView.findViewById(R.id.item_contact_number);
            contactNextArrow = itemView.findViewById(R.id.next_arrow_image);
            bottomSeparator = itemView.findViewById(R.id.bottom_separator);
            optedoutView = itemView.findViewById(R.id.optedout_group_member_view);
            blockedView = itemView.findViewById(R.id.blocked_group_member_view);
            contactInfoMissingView = itemView.findViewById(R.id.contact_info_missing_group_member_view);
        }

        void bindData (final Contact contact) {

            this.contact = contact;
            final String phoneNumber;

            // Reset to the default picture on every bind because holders are reused and nothing
            // else in this method sets the image.
            contactImage.setImageResource(R.drawable.profile_pic_default_user);
            Log.d(TAG, "GROUP MEMBER PROCESSING");
            phoneNumber = contact.getAddress();
            ContactNameConverter contactNameConverter = getActivityHelper().getContactNameConverter();
            // Name precedence is the converter's result for the address, then the contact's
            // first/last full name, then the unnamed string. For example, a contact with no
            // converter match and an empty full name shows the unnamed text.
            String name = contactNameConverter.convert(phoneNumber, null);
            if (!StringUtil.isNullOrEmpty(name)) {
                contactName.setText(name);
            } else if (!StringUtil.isNullOrEmpty(contact.getFullNameFromFirstLast())) {
                contactName.setText(contact.getFullNameFromFirstLast());
            } else {
                contactName.setText(getContext().getString(R.string.unnamed));
            }
            contactNumber.setText(TexterStringUtil.beautifyPhoneNumber(contact.getAddress()));

            Boolean isValid = null;
            if (contactsValidationResultMap != null) {
                isValid = contactsValidationResultMap.get(contact.getAddress());
            }
            // The info-missing marker shows only when the map holds Boolean true for this address.
            // A missing key, a false value or a null map leaves it INVISIBLE.
            contactInfoMissingView.setVisibility( isValid != null && isValid ? View.VISIBLE : View.INVISIBLE);
            optedoutView.setVisibility( contact.isOptOut() ? View.VISIBLE : View.INVISIBLE);
            blockedView.setVisibility( contact.isBlocked() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
