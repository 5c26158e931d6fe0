/*
 * Builds a compact Material chip for one recipient, with text size and margins taken from
 * dimension resources and the close icon hidden. A group chip shows the group's clean name. A
 * single-contact chip falls back to its mobile number when the name is blank. Blocked, opted-out
 * or not-valid contacts are recolored. The two attribute constructors only pass through to Chip,
 * so chips built with them get none of this styling.
 */
package com.valdetec.texter.skin.chips;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.valdetec.texter.R;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.GeneralContact;
import com.valdetec.texter.util.TexterStringUtil;

class ExChip extends Chip {

    public ExChip(Context context, GeneralContact generalContact) {
        super(context);

        // getDimension returns pixels, and dividing by density turns that into the unit
        // setTextSize(float) expects; for example, 24 px at density 2 becomes 12.
        final float scale = context.getResources().getDisplayMetrics().density;
        setTextSize(getResources().getDimension(R.dimen.chips_text_size) / scale);
        setTextColor(getResources().getColor(R.color.settings_text_color));
        // Without this, Material pads the chip out to its minimum touch-target size, which makes
        // rows of chips much taller.
        setEnsureMinTouchTargetSize(false);

        // Top and left share one margin and bottom and right share another; each pixel value is
        // truncated to an int.
        final int topLeftMargin = (int) getResources().getDimension(R.dimen.chip_top_left_margin);
        final int bottomRightMargin = (int) getResources().getDimension(R.dimen.chip_bottom_right_margin);
        final ChipGroup.LayoutParams layoutParams = new ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT, ChipGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(topLeftMargin, topLeftMargin, bottomRightMargin, bottomRightMargin);
        setLayoutParams(layoutParams);

        setCloseIconVisible(false);

        // A null contact leaves a styled chip with no text; the "+N" collapse chip in ToEditBox
        // relies on this and sets its own label.
        if (generalContact != null) {
            if (generalContact.isGroup()) {
                setText(generalContact.getCleanName());
            } else {
                final Contact contact = generalContact.getContact();

                String name = generalContact.getCleanName();
                // Only spaces are stripped before the emptiness test, so a name of "  " counts as
                // blank; not-valid contacts then show the number as typed, and valid ones show it
                // beautified.
                if (name == null || name.replace(" ", "").isEmpty()) {
                    if (contact.isNotValid()) {
                        name = contact.getMobileNumber();
                    } else {
                        name = TexterStringUtil.beautifyPhoneNumber(contact.getMobileNumber());
                    }
                }
                setText(name);

                // These colors override the default background and the text color set earlier in
                // the constructor.
                if (contact.isBlocked() || contact.isOptOut() || contact.isNotValid()) {
                    setChipBackgroundColorResource(R.color.chip_background_optout_block_not_valid_contact);
                    setCloseIconTintResource(R.color.chip_close_icon_optout_block_not_valid_contact);
                    setTextColor(Color.WHITE);
                }
            }
        }
    }

    public ExChip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
