/*
 * Runs the sign-in screen in two stages. The user first enters a phone number, username@phone or
 * email; Next either reveals the password field or, for an email, asks the server whether the
 * address is a single sign-on account. SSO accounts go through an Auth0 browser login, whose
 * success stores the tokens and starts LoginActivity again with the tokens encrypted in extras;
 * onActivityCreated reads the same keys from the fragment arguments and publishes the SSO login
 * event. Password logins are published to the broker as events, and the '/fail/account'
 * subscription stops the spinner and resets the form. A text watcher reformats phone input as it
 * is typed.
 */
package com.valdetec.texter.activities.main.v2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.DialogFactory;
import com.valdetec.texter.activities.dialog.TransparentProgressDialog;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.skin.ValdetecEditText;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.AppController;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.UserAPI;
import com.valdetec.webclient2.response.SSOCheckResponse;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for login page.
 */
public class LoginFragment extends AbstractTexterFragment implements View.OnClickListener, AuthCallback {

    private static final String TAG = "LoginFragment";

    /**
     * Non-null only while the blocking progress dialog is showing; start and stop use this to
     * avoid stacking a second dialog.
     */
    protected TransparentProgressDialog progressDialog;
    /**
     * Built in initCallbacks and subscribed to '/fail/account'; its handler resets the form after
     * a failed login.
     */
    AbstractCallbackHandler loginFailCallback;
    /**
     * Host activity, set in onActivityCreated and handed to the Auth0 browser login, which
     * launches from it.
     */
    private LoginActivity loginActivity;
    private ValdetecEditText usernameOrEmailEdit;
    private ValdetecEditText passwordEdit;
    private TextView forgotPasswordLink;
    private Context mContext;
    private Button loginButton;
    private Button nextButton;
    private ProgressBar nextProgressSpinner;
    /**
     * Used for display formatting and the SSO login event; the password and Auth0 login paths pass
     * the literal "US" instead.
     */
    private String regionCode = null;

    /**
     * Extra keys shared by onSuccess, which writes the encrypted Auth0 tokens, and
     * onActivityCreated, which reads them back from the arguments.
     */
    private static final String AUTH0_TOKEN = "AUTH0_TOKEN";
    private static final String AUTH0_TOKEN_TYPE = "AUTH0_TOKEN_TYPE";
    private static final String AUTH0_REFRESH_TOKEN = "AUTH0_REFRESH_TOKEN";

    @Inject
    @Named("appController")
    @Singleton
    private AppController appController;

    public LoginFragment() {}

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regionCode = "US";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the network check and the no-connection dialog in login().
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here because the fragment manager attaches it.
        View view = inflater.inflate(R.layout.login_page_data, container, false);

        // Phone number or username input
        usernameOrEmailEdit = view.findViewById(R.id.loginpage_mobilenumber_input);
        usernameOrEmailEdit.setImeOption(EditorInfo.IME_ACTION_NEXT);

        usernameOrEmailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Next key follows the current stage: while the Next button shows, it runs the
                // same check as the button; once the password field is visible it moves focus
                // there. Returning false otherwise leaves the key to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (nextButton.getVisibility() == View.VISIBLE) {
                        nextButtonClicked();
                        return true;
                    } else if (passwordEdit.getVisibility() == View.VISIBLE) {
                        passwordEdit.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        usernameOrEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit made after the password field appeared returns to the first stage,
                // hiding and clearing the password, so the SSO check runs again for the new value.
                if (passwordEdit.getVisibility() == View.VISIBLE) {
                    showSSOLoginPage();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString();
                // Formatting calls setText on this same field, which fires this watcher again;
                // handleFormatPhoneNumberForDisplay ends that loop once the text already matches.
                formatLoginEntered(email);
            }
        });

        // Mark up the password field
        passwordEdit = view.findViewById(R.id.loginpage_password_input);
        passwordEdit.setImeOption(EditorInfo.IME_ACTION_DONE);

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key closes the keyboard and submits exactly as the Login button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyboard();
                    loginButtonClicked();
                    return true;
                }
                return false;
            }
        });

        // Disable selection and copy / paste on the password field input
        passwordEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false from onCreateActionMode stops the selection menu from opening, so
            // cut, copy and paste are never offered on the password field.
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {}
        });

        // Forgot password
        forgotPasswordLink = view.findViewById(R.id.loginpage_forgot_password);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalyticsLogEvent(TAG, "Login__ForgotPassword_Tap");
                try {
                    // The forgot-password URL is built from whatever is in the login field; any
                    // exception, such as no app able to open the link, is ignored and the tap does
                    // nothing.
                    final String phoneNumber = usernameOrEmailEdit.getText();
                    Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TexterStringUtil.getForgotPasswordUrl(getResources(), phoneNumber)));
                    startActivity(forgotPasswordIntent);
                } catch (Exception ex) {
                }
            }
        });

        // Set keyboards for email and password fields
        usernameOrEmailEdit.setType(ValdetecEditText.ValdetecEditTextType.EMAIL);
        // setType returns the edit text, which lets the IME action label be chained onto it.
        passwordEdit.setType(ValdetecEditText.ValdetecEditTextType.PASSWORD).setImeOption(getString(R.string.login));

        loginButton = (Button) view.findViewById(R.id.loginpage_login_button);
        loginButton.setOnClickListener(this);

        nextButton = (Button) view.findViewById(R.id.loginpage_next_button);
        nextButton.setOnClickListener(this);

        nextProgressSpinner = view.findViewById(R.id.progressBar1);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the host to be LoginActivity; any other host throws ClassCastException here.
        loginActivity = (LoginActivity) getLifecycleActivity();
        // The failure subscription is set up before the SSO event below is published, so a failed
        // SSO login still resets the screen.
        initCallbacks();

        String token = null;
        String type = null;
        String refreshToken = null;

        // With no arguments all three values stay null and the screen starts in its normal first
        // stage.
        Bundle extras = getArguments();
        if (extras != null) {
            token = Cryptographer.getInstance().staticDecrypt(extras.getString(AUTH0_TOKEN));
            type = Cryptographer.getInstance().staticDecrypt(extras.getString(AUTH0_TOKEN_TYPE));
            refreshToken = Cryptographer.getInstance().staticDecrypt(extras.getString(AUTH0_REFRESH_TOKEN));
        }

        // Make valdetec /account/login/sso call if the token is already available
        if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(refreshToken)) {
            String email = SessionSaver.getInstance(getContext()).getSSOEmail();
            usernameOrEmailEdit.setText(email);
            usernameOrEmailEdit.setEnabled(false);
            showTakingToCompanysLoginPage();
            publish("/account/login/sso", token, type, refreshToken, regionCode);
        }
    }

    public void loginButtonClicked() {

        firebaseAnalyticsLogEvent(TAG, "Login__Login_Tap");
        String login = usernameOrEmailEdit.getText().trim();

        /*
         * Very simple check to determine if the user is using phone-number or an email address to login.
         */
        if (isEmailValid(login)) {
            checkIfSSO(login, true);
        } else {
            login(login);
        }
    }

    /**
     * Android's EMAIL_ADDRESS pattern requires a dot in the domain, so "bob@4155550123" does not
     * count as an email.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void login(String emailOrPhone) {
        String login = emailOrPhone;
        String password = passwordEdit.getText().trim();

        boolean isEmail = isEmailValid(emailOrPhone);

        if (!isEmail) {
            // StringUtils.split drops empty pieces, so exactly two parts means username@phone and
            // only the phone half is normalised; any other shape, such as "bob@" or "a@b@c", is
            // normalised whole as a phone number.
            String[] loginContents = StringUtils.split(login, '@');

            // If username is in the form of username@phonenumber reformat the phone part for storage
            if (loginContents != null && loginContents.length == 2) {
                login = loginContents[0] + "@" + PhoneNumberUtil.optPhoneNumberForStorage(loginContents[1], "US");
            } else {
                login = PhoneNumberUtil.optPhoneNumberForStorage(emailOrPhone, "US");
            }
        }

        // First make sure we have a login and password
        if (StringUtils.isBlank(emailOrPhone) || StringUtils.isBlank(password)) {
            // Create an alert dialog explaining the problem, and pop it.
            // Include an OK button so we can dismiss the alert
            Dialog alertDialog = DialogFactory.generateOneButtonAlertDialog(getLifecycleActivity(), // context
                    R.string.please_check_your_login_info, // textViewId
                    R.string.login_failed, // titleViewId
                    false, // fTwoButtonAlert
                    0, // msDelayBeforeAllowingKeystrokes
                    false, // displayNumber
                    new Runnable() { // okButtonRunnable
                        @Override
                        public void run() {
                            firebaseAnalyticsLogEvent(TAG, "Login__Alert_CredentialsEmpty_Tap");
                        }
                    });
            alertDialog.show();
            return;
        }
        else if (!PhoneUtil.isNetworkConnected(mContext)) {
            // Create an alert dialog explaining the problem, and pop it.
            // Include an OK button so we can dismiss the alert
            Dialog alertDialog = DialogFactory.generateOneButtonAlertDialog(mContext,
                    getResources().getString(R.string.toast_login_please_establish_data_connection), // textViewId
                    getResources().getString(R.string.login_failed), // titleViewId
                    false, // fTwoButtonAlert
                    0, // msDelayBeforeAllowingKeystrokes
                    false, // displayNumber
                    new Runnable() { // okButtonRunnable
                        @Override
                        public void run() {
                            firebaseAnalyticsLogEvent(TAG, "Login__Alert_NoConnection_Tap");
                        }
                    });
            alertDialog.show();
            firebaseAnalyticsLogEvent(TAG, "Login__Alert_NoConnection_View");
        } else {
            // We've now reached the point that the login activity should start spinning, indicating we are at least trying to login
            startProgressSpinner();

            // Emails publish the Auth0 password login event and phone or username entries publish
            // the plain password event; both carry login, password, region and the user agent
            // string.
            if (isEmail) {
                publish("/account/login/auth0",
                        login,
                        password,
                        "US",
                        getString(R.string.program_build_user_agent)); // userAgentTypeAndVersion
            } else {
                publish("/account/login/password",
                        login,
                        password,
                        "US",
                        getString(R.string.program_build_user_agent)); // userAgentTypeAndVersion
            }
        }
    }

    /**
     * A blank entry shows an alert; an email runs the SSO check with immediateLogin false, so a
     * non-SSO email only reveals the password field; anything else reveals it at once.
     */
    private void nextButtonClicked() {
        firebaseAnalyticsLogEvent(TAG, "Login__Next_Tap");
        String login = usernameOrEmailEdit.getText().trim();

        if (StringUtils.isBlank(login)) {
            // Create an alert dialog explaining the problem, and pop it.
            // Include an OK button so we can dismiss the alert
            Dialog alertDialog = DialogFactory.generateOneButtonAlertDialog(getLifecycleActivity(), // context
                    R.string.please_enter_a_valid_phone_number_or_username, // textViewId
                    R.string.login_failed, // titleViewId
                    false, // fTwoButtonAlert
                    0, // msDelayBeforeAllowingKeystrokes
                    false, // displayNumber
                    new Runnable() { // okButtonRunnable
                        @Override
                        public void run() {
                            firebaseAnalyticsLogEvent(TAG, "Login__Alert_LoginEmpty_Tap");
                        }
                    });
            alertDialog.show();
            return;
        }

        if (Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
            checkIfSSO(login, false);
        } else {
            showRegularLoginPage();
        }
    }

    private void checkIfSSO(final String email, boolean immediateLogin) {
        // Next is hidden while the request is pending; each response either continues to SSO or
        // shows the regular page.
        nextButton.setVisibility(View.GONE);

        Call<SSOCheckResponse> ssoCheck = RetrofitManager.getLoginWebClient(getContext()).create(UserAPI.class).isSSOAccount(email);
        // Retrofit's enqueue runs the request asynchronously and, on Android, delivers the
        // callback on the main thread.
        ssoCheck.enqueue(new Callback<SSOCheckResponse>() {
            @Override
            public void onResponse(Call<SSOCheckResponse> call, Response<SSOCheckResponse> response) {
                Log.d(TAG, "SSO check:" + response.code());
                // SSO is chosen only when the HTTP call succeeded, a body exists, its success flag
                // is set and the cargo marks the account as SSO; the email is saved so the
                // restarted screen can show it.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getCargo().isSso()) {
                    SessionSaver.getInstance(getContext()).putSSOEmail(email);
                    SSOLogin(response.body().getCargo().getConnection());
                } else {
                    // Otherwise the password field is shown; when the Login button started the
                    // check, login() continues with the password already typed.
                    showRegularLoginPage();
                    if (immediateLogin) {
                        login(email);
                    }
                }
            }

            @Override
            public void onFailure(Call<SSOCheckResponse> call, Throwable t) {
                // On a network failure the password field is revealed, but no login is attempted
                // even if the Login button started the check.
                Log.e(TAG, "SSO check failed:" + t.getMessage());
                showRegularLoginPage();
            }
        });
    }

    /**
     * First stage: only the login field and Next remain, and any typed password is cleared.
     */
    private void showSSOLoginPage() {
        loginButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        passwordEdit.setVisibility(View.GONE);
        passwordEdit.setText("");
        nextProgressSpinner.setVisibility(View.GONE);
    }

    /**
     * Hides both buttons while the browser login runs; the login field stays visible.
     */
    private void showTakingToCompanysLoginPage() {
        loginButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        nextProgressSpinner.setVisibility(View.GONE);
    }

    private void SSOLogin(final String connection) {
        closeKeyboard();
        showTakingToCompanysLoginPage();

        // A single 500 ms countdown whose onFinish fires once, so the browser opens half a second
        // after the keyboard closes and the buttons hide.
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                loginThroughBrowser(connection);
            }
        }.start();
    }

    private void loginThroughBrowser(String connection) {
        String clientId = getString(R.string.com_auth0_client_id);
        String domain = getString(R.string.com_auth0_domain);
        String scheme = getString(R.string.com_auth0_scheme);
        String scope = getString(R.string.auth0_scope);
        String audience = getString(R.string.auth0_audience);
        // The Auth0 client is built from string resources in OIDC-conformant mode; the connection
        // returned by the SSO check selects the identity provider, and the result comes back to
        // this fragment's onSuccess or onFailure.
        Auth0 account = new Auth0(clientId, domain);
        account.setOIDCConformant(true);
        WebAuthProvider.login(account)
                .withScheme(scheme)
                .withScope(scope)
                .withAudience(audience)
                .withConnection(connection)
                .start(loginActivity, this);
    }

    /**
     * Second stage: the password field appears with focus, together with the Login button.
     */
    private void showRegularLoginPage() {
        passwordEdit.setVisibility(View.VISIBLE);
        passwordEdit.requestFocus();
        loginButton.setVisibility(View.VISIBLE);
    }

    /*************************************************************************************************
     * Implements interface View.OnClickListener
     *************************************************************************************************/

    @Override
    public void onClick(View v) {

        // Only the Login and Next buttons are registered with this listener; any other id is
        // ignored.
        switch (v.getId()) {
            // Login
            case R.id.loginpage_login_button:
                loginButtonClicked();
                break;

            case R.id.loginpage_next_button:
                nextButtonClicked();
                break;
        }

    }

    /*************************************************************************************************
     * Progress spinner
     *************************************************************************************************/

    void startProgressSpinner() {
        if (progressDialog == null) {
            Log.d(TAG, "START SPINNER");
            progressDialog = TransparentProgressDialog.show(getContext());
        }
    }

    /**
     * The field is cleared even if it was already null, so the next start always creates a fresh
     * dialog.
     */
    void stopProgressSpinner() {
        if (progressDialog != null) {
            Log.d(TAG, "STOP SPINNER");
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the fragment is destroyed.
        stopProgressSpinner();
    }

    private void initCallbacks() {
        loginFailCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {
            @Override
            protected void runOnUiThread(EventData data) {
                stopProgressSpinner();

                // The views exist only after onCreateView, so the form is reset only when they are
                // present.
                if (passwordEdit != null && loginButton != null && nextButton != null) {
                    // In the password stage only the password is cleared so the user can retry;
                    // otherwise the screen returns to the Next stage.
                    if (passwordEdit.getVisibility() == View.VISIBLE) {
                        passwordEdit.setText("");
                    } else {
                        showSSOLoginPage();
                    }
                }
            }
        };

        subscribe("/fail/account", loginFailCallback);
    }

    @Override
    public void onFailure(Dialog dialog) {
        Log.d(TAG, "Show error dialog");
        dialog.show();
        showSSOLoginPage();
    }

    @Override
    public void onFailure(AuthenticationException exception) {
        Log.e(TAG, "SSO login error:" + exception.getMessage());
        FirebaseCrashlytics.getInstance().recordException(exception);

        // The reset is posted to the UI thread and skipped when the fragment is no longer attached
        // to an activity.
        if (isAdded() && getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSSOLoginPage();
                }
            });
        }
    }

    @Override
    public void onSuccess(Credentials credentials) {
        String accessToken = credentials.getAccessToken();
        String token_type = credentials.getType();
        String refreshToken = credentials.getRefreshToken();
        Context context = getContext();

        // use credentials to relaunch the login activity and do the sso login
        if (context != null) {
            // The stored token joins type and token with a space, e.g. "Bearer abc"; the refresh
            // token is stored separately.
            SessionSaver.getInstance(context).putAuth0Token((token_type + " " + accessToken));
            SessionSaver.getInstance(context).putRefreshToken(refreshToken);

            // The encrypted extras use the keys onActivityCreated reads; SINGLE_TOP reuses
            // LoginActivity if it is already on top instead of creating another instance.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AUTH0_TOKEN, Cryptographer.getInstance().staticEncrypt(accessToken));
            intent.putExtra(AUTH0_TOKEN_TYPE, Cryptographer.getInstance().staticEncrypt(token_type));
            intent.putExtra(AUTH0_REFRESH_TOKEN, Cryptographer.getInstance().staticEncrypt(refreshToken));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            Log.d(TAG, "SUCCESS SSO LOGIN!!!!");
        } else {
            // Without a context nothing is stored or started; the case is only logged and reported
            // to Crashlytics.
            Log.e(TAG, "Auth0: onSuccess() - Context is null!!");
            FirebaseCrashlytics.getInstance().recordException(new Exception("Auth0: onSuccess() - Context is null!!"));
        }
    }

    private void formatLoginEntered(String editable) {
        // Blank text and valid email addresses are left as typed; everything else goes through
        // phone formatting.
        if (StringUtils.isBlank(editable)) {
            return;
        }

        if (Patterns.EMAIL_ADDRESS.matcher(editable).matches()) {
            return;
        } else {
            formatLoginFieldIfNecessary(editable);
        }
    }

    private void formatLoginFieldIfNecessary(String s) {
        String[] strings = StringUtils.split(s, '@');
        String usernameBeforeAtSign = "";
        String phone = s;

        // If the user starts inputting the username first (e.g. name@41588) then we want to consistently
        // place the username first
        final boolean usernameFirst = (strings != null && strings.length == 2);
        if (usernameFirst) {
            usernameBeforeAtSign = strings[0];
            phone = strings[1];
        }

        handleFormatPhoneNumberForDisplay(usernameBeforeAtSign, phone);
    }

    private void handleFormatPhoneNumberForDisplay(String usernameBeforeAtSign, String phoneNumber) {
        String displayableNumber = PhoneNumberUtil.optPhoneNumberForDisplay(phoneNumber, regionCode);
        // A null result means the text could not be formatted, so the raw text is kept.
        if (displayableNumber == null) {
            displayableNumber = phoneNumber;
        }

        // In the case the formatting match what's already displayed we don't want to cause a recursion.
        String oldUsername = usernameOrEmailEdit.getText();
        String newUsername = usernameBeforeAtSign.isEmpty() ? displayableNumber : usernameBeforeAtSign + "@" + displayableNumber;

        if (oldUsername.equals(newUsername)) {
            return;
        }

        if (StringUtils.isBlank(usernameBeforeAtSign)) {
            usernameOrEmailEdit.setText(displayableNumber);
        } else {
            usernameOrEmailEdit.setText(usernameBeforeAtSign + "@" + displayableNumber);
        }

        // We have to reset the cursor to the end of the form since we just changed the input.
        usernameOrEmailEdit.setSelection(usernameOrEmailEdit.getText().length());
    }

    private boolean handlePhoneNumberValidation(String phoneNumber) {
        return PhoneNumberUtil.isValidPhoneNumber(phoneNumber, "US");
    }
}
