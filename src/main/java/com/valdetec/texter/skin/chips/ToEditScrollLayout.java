/*
 * Wraps the chip-entry box in a frame. Every constructor inflates the same layout, wires the box
 * to its scroll view and chip group, and keeps the box in a field. The other public methods
 * forward to that box, so callers set callbacks, listeners, limits and contacts here instead of
 * reaching into the inflated views. Each forwarding method except requestFocusManually checks the
 * field for null first, and then does nothing or returns an empty list.
 */
package com.valdetec.texter.skin.chips;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.google.android.flexbox.FlexboxLayout;
import com.valdetec.texter.R;
import com.valdetec.texter.dto.GeneralContact;

import java.util.ArrayList;
import java.util.List;

public class ToEditScrollLayout extends FrameLayout {
    private ToEditBox toEditBox;

    public ToEditScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public ToEditScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToEditScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToEditScrollLayout(Context context, AttributeSet attrs, int defStyle, int defStyleLollipop) {
        super(context, attrs, defStyle, defStyleLollipop);
        init(context);
    }

    /**
     * Runs from every constructor, so the views exist as soon as the layout is built. The layout
     * must contain views with the ids scroll_view, to_edit_box and chip_group, and the box gets
     * its scroll view and chip group before any caller can reach it.
     */
    private void init(Context context) {
        inflate(context, R.layout.toeditbox_view, this);

        ScrollView scrollViewParent = findViewById(R.id.scroll_view);
        toEditBox = findViewById(R.id.to_edit_box);
        FlexboxLayout chipGroup = findViewById(R.id.chip_group);

        toEditBox.setScrollview(scrollViewParent);
        toEditBox.setChipGroup(chipGroup);
    }

    /**
     * Unlike the other methods, this one has no null check on the box and returns whatever the
     * box's requestFocus returns.
     */
    public boolean requestFocusManually(){
        return toEditBox.requestFocus();
    }

    /**
     * Returns a fresh empty list when the box is missing, so callers never get null from this
     * method.
     */
    public List<GeneralContact> getObjects() {
        if (toEditBox != null) {
            return toEditBox.getObjects();
        }
        return new ArrayList<>();
    }

    public void setNetworkActivity(NetworkMonitorable networkMonitorable) {
        if (toEditBox != null) {
            toEditBox.setNetworkActivity(networkMonitorable);
        }
    }

    public void setCallbacks(ToEditboxCallbackable callbackable) {
        if (toEditBox != null) {
            toEditBox.setCallbacks(callbackable);
        }
    }

    public void setMaxGroupSize(int max) {
        if (toEditBox != null) {
            toEditBox.setMaxGroupSize(max);
        }
    }

    public void setTokenListener(ToEditBox.TokenListener listener) {
        if (toEditBox != null) {
            toEditBox.setTokenListener(listener);
        }
    }

    public void updateObject(GeneralContact object) {
        if (toEditBox != null) {
            toEditBox.updateObject(object);
        }
    }

    public void updateToBoxChips() {
        if (toEditBox != null) {
            toEditBox.updateChips();
        }
    }

    public void addObject(GeneralContact object) {
        if (toEditBox != null) {
            toEditBox.addObject(object);
        }
    }

    public void addText(String text) {
        if (toEditBox != null) {
            toEditBox.addText(text);
        }
    }

    public void setAllContactsV1(List<GeneralContact> contacts) {
        if (toEditBox != null) {
            toEditBox.setAllContactsV1(contacts);
        }
    }

}
