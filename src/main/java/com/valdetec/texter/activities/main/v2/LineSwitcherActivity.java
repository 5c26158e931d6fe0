/*
 * Shows the user's lines in a list and switches the active line when a different one is tapped.
 * onCreate reads the active line id from SessionSaver and all lines from the injected
 * linesLocalController, builds the adapter, and asks for unread counts over the pub/sub bus when
 * more than one line exists. A tap on another line shows a spinner and publishes a line setup
 * event. Success restarts ConversationsActivity in a fresh task; failure sets
 * isSwitchingLineFailed, which makes the close button force a cloud reload of conversations, and
 * that flag survives recreation through the saved instance state.
 */
package com.valdetec.texter.activities.main.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.TransparentProgressDialog;
import com.valdetec.texter.activities.main.v2.adapters.CustomLineItemClickListener;
import com.valdetec.texter.activities.main.v2.adapters.LineSwitcherAdapter;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.controllers.LinesLocalController;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.ApiSettingsController;
import com.valdetec.webclient2.AppController;
import com.valdetec.webclient2.dto.LineUnreadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class LineSwitcherActivity extends AbstractRoboFragmentActivity {
    /**
     * Intent extra key; when true, a finished line setup logs the user into the mobile SDK instead
     * of only setting the active line there.
     */
    public static final String STARTED_FROM_LOGIN = "valdetec.texter.activities.main.v2.LineSwitcherActivity.startedFromLogin";

    private static final String TAG = LineSwitcherActivity.class.getSimpleName();
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Inject
    @Singleton
    @Named("linesLocalController")
    private LinesLocalController linesLocalController;

    @Inject
    @Singleton
    @Named("appController")
    private AppController appController;

    @Inject
    @Singleton
    @Named("apiSettingsController")
    private ApiSettingsController apiSettingsController;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Active line id taken from the session; 0 means there is no active line, and the close button
     * then logs out.
     */
    private Long activeLine = null;
    private List<Line> lines = new ArrayList<>();
    public LineSwitcherAdapter lineSwitcherAdapter;
    private CustomLineItemClickListener lineItemClickListener;
    /**
     * Line id to unread count. The adapter receives this initial empty map, and later replies
     * build a new map and hand it over through updateUnreadCountData.
     */
    private Map<Long, Integer> lineIdCountMap = new HashMap<>();
    private boolean startedFromLogin = false;
    protected TransparentProgressDialog progressDialog;

    /**
     * Set when a line setup fails. The close button then forces a conversation reload from the
     * cloud before finishing, and the flag is saved and restored with the instance state.
     */
    private boolean isSwitchingLineFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_line_switcher_view);
        swipeRefreshLayout = findViewById(R.id.line_switcher_swipe_refresh);
        recyclerView = findViewById(R.id.line_switcher_recyclerview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startedFromLogin = extras.getBoolean(STARTED_FROM_LOGIN, false);
        }

        activeLine = SessionSaver.getInstance(this).getActiveLine();
        lines = linesLocalController.getAllLines();

        firebaseAnalyticsLogEvent(TAG, "LineSwitch__View", AnalyticsHelper.createBundleLineSwitcherView(lines == null ? 0 : lines.size()));

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.spinner));
        swipeRefreshLayout.setEnabled(false);

        ImageView closeButton = findViewById(R.id.line_switcher_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalyticsLogEvent(TAG, "LineSwitch__Close_Tap");

                // With no active line (id 0) there is nothing to go back to, so closing publishes
                // a logout instead of finishing.
                if (activeLine.longValue() == 0L) {
                    LineSwitcherActivity.this.publish("/account/logout");
                    crashlytics.log(TAG + " Logging out as the user doesn't have an active line");
                } else {
                    if (isSwitchingLineFailed)
                        LineSwitcherActivity.this.publish("/account/conversation/load/cloud/force");
                    LineSwitcherActivity.this.finish();
                }
            }
        });

        // Must run before the adapter is built, because the adapter is given
        // lineItemClickListener, which is only assigned inside initCallbacks.
        initCallbacks();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Unread counts are requested only when there are at least two lines, an active line and
        // not V1; the reply is handled by the /done/switchboard/accounts/allLinesUnreadCount
        // subscriber. Since this needs lines.size() > 1, the adapter always exists when that reply
        // arrives.
        if (lines.size() > 1 && activeLine.longValue() != 0L && !isV1(this)) {
            publish("/switchboard/accounts/allLinesUnreadCount");
        }


        // create adapter given the above acquired lines
        if (lines.size() > 0) {
            lineSwitcherAdapter = new LineSwitcherAdapter(activeLine, lines, lineIdCountMap, lineItemClickListener);
            recyclerView.setAdapter(lineSwitcherAdapter);
        } else {
            // With no lines and no connection, no toast is shown; showBannerIfNoConnection runs
            // below in either case.
            if (CommonUtil.isInternetConnected(this)) {
                Toast.makeText(this, getResources().getText(R.string.oh_no_something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }

        showBannerIfNoConnection();
    }

    /**
     * This function initializes and assigns different callbacks to view.
     */
    private void initCallbacks() {

        lineItemClickListener = new CustomLineItemClickListener() {

            @Override
            public void onItemClick(Line item) {
                if (item == null) {
                    return;
                }
                // Position is reported 1-based: the third line in the list gives indexOf 2, so 3
                // is logged. An item not found in the list gives -1 + 1 = 0.
                firebaseAnalyticsLogEvent(TAG, "LineSwitch__Line_Tap", AnalyticsHelper.
                        createBundleLineSwitching(lines == null ? 0 : lines.indexOf(item) + 1,
                                activeLine.longValue() == item.getLineId()));

                // Tapping the line that is already active only logs the tap and starts no setup.
                if (activeLine.longValue() != item.getLineId()) {
                    startProgressSpinner();
                    LineSwitcherActivity.this.publish("/account/line/setup", item.getLineId());
                }
            }
        };

        subscribe("/done/account/line/setup", new AbstractCallbackHandler(LineSwitcherActivity.this) {

            @Override
            protected void runOnUiThread(EventData ev) {

                stopProgressSpinner();
                // NEW_TASK with CLEAR_TASK starts conversations in a fresh task and removes this
                // screen and everything under it, so back does not return to screens for the
                // previous line.
                Intent intent = new Intent(LineSwitcherActivity.this, ConversationsActivity.class);
                if (startedFromLogin) {
                    MobileSdkHelperKt.loginUserOnMobileSDK(getApplicationContext());
                } else {
                    MobileSdkHelperKt.setActiveLine(getApplicationContext());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                finish();
            }
        });

        subscribe("/fail/account/line/setup", new AbstractCallbackHandler(LineSwitcherActivity.this) {

            @Override
            protected void runOnUiThread(EventData ev) {
                isSwitchingLineFailed = true;
                stopProgressSpinner();
                Activity activity = getActivity();
                // The handler's activity may be gone by the time the failure arrives; the toast
                // needs a live activity and a connection.
                if (activity != null && CommonUtil.isInternetConnected(activity)) {
                    Toast.makeText(activity, getActivity().getResources().getText(R.string.oh_no_something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        });

        subscribe("/done/switchboard/accounts/allLinesUnreadCount",

                new AbstractCallbackHandler(LineSwitcherActivity.this) {
                    @Override
                    protected void runOnUiThread(EventData ev) {
                        // A new map is built for each reply, so a line left out of the reply has
                        // no stale count. If the reply list is empty or null, the adapter is not
                        // updated and keeps its previous map.
                        lineIdCountMap = new HashMap<>();

                        List<LineUnreadData> accountLinesMetricsList =
                                EventDataUtil.getList(LineUnreadData.class, ev, 0);

                        if (accountLinesMetricsList != null && accountLinesMetricsList.size() > 0) {

                            for (LineUnreadData accountLinesMetrics : accountLinesMetricsList) {
                                // Keyed by each entry's getUserId; a later entry with the same id
                                // overwrites an earlier one.
                                lineIdCountMap.put(accountLinesMetrics.getUserId(), accountLinesMetrics.getUnreadCount());
                            }
                            lineSwitcherAdapter.updateUnreadCountData(lineIdCountMap);
                        }
                    }
                });
    }

    /**
     * progressDialog being non-null means a spinner is showing, so repeated taps during a setup do
     * not stack dialogs.
     */
    void startProgressSpinner() {
        // Only open new dialog if existing dialog is not being shown.
        if (progressDialog == null) {
            Log.d(TAG, "START SPINNER");
            progressDialog = TransparentProgressDialog.show(this);
        }
    }

    void stopProgressSpinner() {
        if (progressDialog != null) {
            Log.d(TAG, "STOP SPINNER");
            progressDialog.dismiss();
        }
        // Cleared in every case so that the next startProgressSpinner creates a new dialog.
        progressDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the failure flag across recreation, so closing after a failed switch still forces
        // the conversation reload.
        outState.putBoolean("isSwitchingLineFailed", isSwitchingLineFailed);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isSwitchingLineFailed = savedInstanceState.getBoolean("isSwitchingLineFailed");
    }
}
