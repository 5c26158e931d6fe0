package com.valdetec.texter.activities.main.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdetec.texter.R;
import com.valdetec.texter.dto.GeneralContact;
import com.valdetec.texter.skin.ValdetecRoundImageView;
import com.valdetec.texter.util.TexterStringUtil;

import java.util.List;

/**
 * ArrayAdapter over GeneralContact rows. It inflates its own layout and reuses rows through a
 * ViewHolder stored in each view's tag.
 */
public class GeneralContactArrayAdapter extends ArrayAdapter<GeneralContact> {

    private LayoutInflater mInflater;

    public GeneralContactArrayAdapter(Context context, List<GeneralContact> generalContacts) {
        // Pass the data set to the super class
        // Pass 0 for the layout id because we don't depend on the super class
        // to handle the layout inflation
        super(context, 0, generalContacts);

        mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Provides a view for an AdapterView (ListView, GridView, etc.)
     *
     * @param position    The position in the list of data that should be displayed in the
     *                    list item view.
     * @param itemView    The recycled view to populate.
     * @param parent      The parent ViewGroup that is used for inflation.
     * @return The View for the position in the AdapterView.
     */
    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder holder;
        GeneralContact generalContact = getItem(position);
        // A layout is inflated only when no view is recycled. The holder kept in the tag lets
        // later binds skip findViewById.
        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.contact_item, parent, false);
            holder = new ViewHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        holder.bindData(generalContact);

        ((ListView)parent).setDividerHeight(0);
        return itemView;
    }

    private class ViewHolder {
        ValdetecRoundImageView contactImage;
        TextView tvContactName;
        TextView tvPhoneNumber;
        ImageView optout;
        ImageView blocked;

        private ViewHolder(View view) {
            tvContactName = view.findViewById(R.id.contact_name);
            tvPhoneNumber = view.findViewById(R.id.phone_number);
            contactImage = view.findViewById(R.id.contact_image);
            optout = view.findViewById(R.id.optedout_contact_view);
            blocked = view.findViewById(R.id.blocked_contact_view);
        }

        private void bindData(final GeneralContact generalContact){
            contactImage.setImageResource(generalContact.isGroup() ? R.drawable.group_icon : R.drawable.contact_generic_icon);
            tvContactName.setText(generalContact.getName());
            // Contacts whose clean name is empty are drawn in the preview colour, and the others
            // in the name colour.
            tvContactName.setTextColor(generalContact.getCleanName().isEmpty() ? getContext().getResources().getColor(R.color.valdetec_message_preview_color_1): getContext().getResources().getColor(R.color.valdetec_conversation_name_color_1));

            // Contacts show the formatted mobile number. Groups show a pluralised member count,
            // with the size used both to pick the plural form and as the number.
            if (generalContact.getContact() != null) {
                tvPhoneNumber.setText(TexterStringUtil.beautifyPhoneNumber(generalContact.getContact().getMobileNumber()));
            } else if (generalContact.getGroup() != null) {
                tvPhoneNumber.setText(getContext().getResources().getQuantityString(R.plurals.member, generalContact.getGroupSize(), generalContact.getGroupSize()));
            }

            // INVISIBLE keeps the icons' space, so rows keep the same layout whether or not they
            // are flagged.
            optout.setVisibility(generalContact.isOptout()?View.VISIBLE:View.INVISIBLE);
            blocked.setVisibility(generalContact.isBlocked()?View.VISIBLE:View.INVISIBLE);
        }
    }
}
