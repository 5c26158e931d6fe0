package com.valdetec.texter.activities.main.v2;

import com.valdetec.texter.util.CommonUtil;

/**
 * Base of the contact and group detail and edit screens, which all show the unread counter in
 * their header.
 */
public abstract class AbstractContactActivity extends AbstractRoboFragmentActivity {

    /**
     * Shows the unread total in the screen's header counter.
     */
    public abstract void setUnreadNumber(int number);

    protected void closeKeyboard() {
        CommonUtil.closeKeyboard(this);
    }
}
