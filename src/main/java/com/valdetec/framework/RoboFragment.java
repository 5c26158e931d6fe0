/*
 * Fragment that has RoboGuice inject its members, without views, during onCreate, using the
 * injector of its host activity.
 */
package com.valdetec.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import roboguice.RoboGuice;

public class RoboFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is already attached when onCreate runs, so the activity is non-null and its
        // injector can be found.
        Activity activity = getLifecycleActivity();
        RoboGuice.getInjector(activity).injectMembersWithoutViews(this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The host activity, null while detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
