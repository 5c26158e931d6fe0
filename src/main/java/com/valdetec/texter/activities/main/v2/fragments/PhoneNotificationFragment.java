package com.valdetec.texter.activities.main.v2.fragments;

import com.valdetec.framework.BrokerBoundFragment;

/**
 * Empty default fragment that checks whether the hosting activity was opened with the
 * phone notification click action.
 */
public class PhoneNotificationFragment extends BrokerBoundFragment {
    @Override
    public void onResume() {
        super.onResume();
        if (getLifecycleActivity().getIntent().getAction() != null && !getLifecycleActivity().getIntent().getAction().equals(getActionUrl())) {
        }
    }

    /**
     * Intent action that onResume compares against the action of the hosting activity's intent.
     */
    protected String getActionUrl() {
        return "com.valdetec.texter.phone.NOTIFICATION_CLICKED";
    }
}
