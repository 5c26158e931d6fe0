package com.valdetec.texter.activities.main.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.LineSwitcherActivity;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.controllers.LinesLocalController;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.ConversationMenuDialog;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.dto.Operator;
import com.valdetec.texter.skin.ValdetecRoundImageView;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.LinesController;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Header card for the active account. It shows the name, the number and the account image. When
 * more than one line exists, it adds a dropdown arrow that opens the line switcher and marks
 * unread lines.
 */
public class AccountContactCardFragment extends AbstractTexterFragment {

    private final static String TAG = AccountContactCardFragment.class.getSimpleName();

    @Inject
    @Named("linesController")
    @Singleton
    private LinesController linesController;

    @Inject
    @Named("linesLocalController")
    @Singleton
    private LinesLocalController linesLocalController;

    @Inject
    @Named("operatorLocalController")
    @Singleton
    private OperatorLocalController operatorLocalController;

    private TextView nameView;
    private TextView numberView;
    private int linesCount;
    private LinearLayout clickAreaLineSwitch;
    private ImageView downArrow;

    private final int interval = 10000; // 10 Second
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Unread poll: each run publishes the request and re-posts itself. Once started, it repeats
     * every 10000 ms until the handler's callbacks are removed.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            publish("/switchboard/accounts/lineUnreadCount");
            handler.postDelayed(runnable, interval);
        }
    };

    public AccountContactCardFragment() {
    }

    public static AccountContactCardFragment newInstance() {
        return new AccountContactCardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.header_operator_contact_card, container, false);
        nameView = view.findViewById(R.id.item_conversation_name);
        numberView = view.findViewById(R.id.item_conversation_number);
        clickAreaLineSwitch = view.findViewById(R.id.click_area);
        downArrow = view.findViewById(R.id.dropdown_arrow_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This cached count drives the caption source, the arrow and polling, and
        // "/update/lines/ui" refreshes it.
        linesCount = linesLocalController.getAllLines().size();

        // The menu button belongs to the activity layout, not to this fragment's view.
        View menuButton = getLifecycleActivity().findViewById(R.id.header_contact_menu);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firebaseAnalyticsLogEvent(TAG, "MainMenu__Tap");

                FragmentActivity activity = getLifecycleActivity();
                if (activity == null) {
                    return;
                }

                ConversationMenuDialog.newInstance().show(activity.getSupportFragmentManager(), "conversationMenuDialog");
            }
        });

        updateViews();

        subscribe("/update/lines/ui", new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                linesCount = linesLocalController.getAllLines().size();
                updateViews();
            }
        });

        // Reply to the poll. A missing or zero count shows the no-unread arrow, and any positive
        // count shows the unread one.
        subscribe("/done/switchboard/accounts/lineUnreadCount", new AbstractCallbackHandler(getLifecycleActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                Integer unreadLinesCount = EventDataUtil.getInteger(data, 0, 0);
                if (unreadLinesCount != null && unreadLinesCount > 0) {
                    downArrow.setImageResource(R.drawable.have_unread);
                } else {
                    downArrow.setImageResource(R.drawable.no_unread);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts only for multi-line accounts outside V1.
        if (linesCount > 1 && !isV1(getContext())) {
            updateSwitchboardIndicator();
        }
    }

    private void updateViews() {
        updateNameTextView();
        updateAccountImageView();
    }

    /**
     * With several lines, the caption is the session display name. With one line, it is the local
     * operator's name when a stored operator id above zero is found, or the session display name
     * when the id is zero or below.
     */
    private void updateNameTextView() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        String operatorCaption = "";
        if (linesCount > 1) {
            operatorCaption = SessionSaver.getInstance(context).getDisplayName();
        } else {
            long operatorId = SessionSaver.getInstance(context).getOperatorId();
            if (operatorId > 0L) {
                Operator operator = operatorLocalController.get(operatorId);
                if (operator != null) {
                    operatorCaption = operator.getDisplayName();
                }
            } else {
                operatorCaption = SessionSaver.getInstance(context).getDisplayName();
            }
        }

        // With no usable name, the formatted phone number becomes the caption and the number row
        // is hidden so it does not appear twice. An empty number leaves an empty caption.
        if (StringUtils.isBlank(operatorCaption)) {
            String tempPhoneNumber = SessionSaver.getInstance(context).getPhoneNumber();
            if (tempPhoneNumber != null && !tempPhoneNumber.isEmpty()) {
                operatorCaption = PhoneNumberUtil.optPhoneNumberForDisplay(SessionSaver.getInstance(context).getPhoneNumber(),
                        SessionSaver.getInstance(context).getRegionCode());
            } else {
                operatorCaption = "";
            }

            numberView.setVisibility(View.GONE);
        } else {
            updatePhoneNumberTextView();
        }

        nameView.setText(operatorCaption);

        // Runs on every caption update, so the arrow and click area follow the current line count.
        updateSwitchboard();
    }

    private void updatePhoneNumberTextView() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        String phoneNumber = SessionSaver.getInstance(context).getPhoneNumber();

        // A blank number leaves the view's existing text unchanged.
        if (StringUtils.isNotBlank(phoneNumber)) {
            numberView.setText(PhoneNumberUtil.optPhoneNumberForDisplay(phoneNumber,
                    SessionSaver.getInstance(context).getRegionCode()));
        }
    }

    private void updateAccountImageView() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        ValdetecRoundImageView faceImageView = activity.findViewById(R.id.item_conversation_face);
        if (faceImageView == null) {
            return;
        }

        GlideLoader glideLoader = GlideLoader.getInstance(activity.getApplicationContext());
        glideLoader.loadAccountImage(Glide.with(this), faceImageView);
    }

    private void updateSwitchboard() {

        if (linesCount > 1) {
            downArrow.setVisibility(View.VISIBLE);
            clickAreaLineSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firebaseAnalyticsLogEvent(TAG, "ConversationList__LineSwitch_Tap");
                    Intent intent = new Intent(getLifecycleActivity(), LineSwitcherActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void updateSwitchboardIndicator() {
        // Delay 0 sends the first poll on the next loop pass, and later runs are spaced by
        // interval.
        handler.postDelayed(runnable, 0);
    }


    @Override
    public void onPause() {
        super.onPause();

        if (linesCount > 1) {
            // A null token clears every pending post on this handler, which ends the poll loop.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
