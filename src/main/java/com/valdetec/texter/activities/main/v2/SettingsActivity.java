/*
 * Settings screen with a back button, support email, terms of use, privacy policy and a version
 * label; each tap logs an analytics event and then acts. The terms, privacy and support rows open
 * a target from string resources through a chooser and finish the screen once the chooser starts.
 * Whether support opens an email compose or a web page depends on whether the support resource
 * contains "@". The "notifications" preferences get show_notifications set to true on create,
 * after resume and on pause.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdetec.texter.R;

public class SettingsActivity extends AbstractRoboFragmentActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    ImageButton backButton;
    View emailSupportView;
    View termsOfUseView;
    View privacyPolicyView;
    TextView versionlabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_layout);

        firebaseAnalyticsLogEvent(TAG, "Settings__View");

        saveShowNotifications();

        backButton = (ImageButton) findViewById(R.id.back_button);
        emailSupportView = findViewById(R.id.email_support_view);
        termsOfUseView = findViewById(R.id.terms_of_use_view);
        privacyPolicyView = findViewById(R.id.privacy_policy_view);
        versionlabel = (TextView) findViewById(R.id.version_label);
        backButton.setOnClickListener(this);
        emailSupportView.setOnClickListener(this);
        termsOfUseView.setOnClickListener(this);
        privacyPolicyView.setOnClickListener(this);
        versionlabel.setOnClickListener(this);
        // The version number is a fixed literal appended to the localized label.
        String versionText = getString(R.string.version_label) + " 2.41.00";
        versionlabel.setText(versionText);

        showBannerIfNoConnection();
    }

    @Override
    public void onClick(View view) {
        // The version label tap only logs an event.
        switch (view.getId()) {
            case R.id.back_button :
                firebaseAnalyticsLogEvent(TAG, "Settings__Back_Tap");
                exitFtomSettings();
                break;
            case R.id.email_support_view :
                firebaseAnalyticsLogEvent(TAG, "Settings__Email_Tap");
                sendEmail();
                break;
            case R.id.privacy_policy_view :
                firebaseAnalyticsLogEvent(TAG, "Settings__PrivacyPolicy_Tap");
                viewPrivacyPolicy();
                break;
            case R.id.terms_of_use_view :
                firebaseAnalyticsLogEvent(TAG, "Settings__TermsOfUse_Tap");
                viewTermsOfUse();
                break;
            case R.id.version_label :
                firebaseAnalyticsLogEvent(TAG, "Settings__Version_Tap");
                break;
        }
    }

    private void viewTermsOfUse() {
        String url = getString(R.string.terms_of_use_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            // The chooser itself tells the user when no app can open the URL.
            startActivity(Intent.createChooser(i, "View Terms of Use"));
            // Finishing right after the chooser starts means returning from the other app lands on
            // the screen below settings.
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SettingsActivity.this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPrivacyPolicy() {
        String url = getString(R.string.privacy_policy_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(Intent.createChooser(i, "View Privacy Policy"));
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SettingsActivity.this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail() {
        // A value with "@" is taken as an email address and sent with ACTION_SEND; anything else,
        // such as a web address, is opened with ACTION_VIEW.
        if(getString(R.string.support_email).contains("@")) {
            // Intent is like a tiny app that will perform an action (example, send email with attachment, take picture)
            // We can offload this function to other apps as we see fit.
            Intent i = new Intent(Intent.ACTION_SEND);

            i.setData(Uri.parse("mailto:"));
            // Intent.setType clears data set earlier, so the intent resolves by the text/plain
            // type and the recipient extra.
            i.setType("text/plain");

            // EXTRA_EMAIL takes an array of addresses, here holding only the support address.
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) }); // email address to send to
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_subject));

            try {
                startActivity(Intent.createChooser(i, "Email Support"));
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(SettingsActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }

        }  else {
            String url = getString(R.string.support_email);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(Intent.createChooser(i, "Support"));
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(SettingsActivity.this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
            }
        }



    }

    private void exitFtomSettings() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            // Hides the soft keyboard only when some view has focus, because the window token
            // comes from that view.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        saveShowNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveShowNotifications();
    }

    /**
     * Writes true whatever the current value; commit writes synchronously. Called from onCreate,
     * onPostResume and onPause.
     */
    private void saveShowNotifications() {
        SharedPreferences notificationPreference = getSharedPreferences("notifications", MODE_PRIVATE);
        SharedPreferences.Editor editor = notificationPreference.edit();
        editor.putBoolean("show_notifications", true);
        editor.commit();
    }
}
