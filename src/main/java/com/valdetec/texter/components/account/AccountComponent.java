package com.valdetec.texter.components.account;

import android.content.Context;
import android.util.Log;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.AccountLocalController;
import com.valdetec.texter.activities.main.v2.controllers.LinesLocalController;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.activities.main.v2.controllers.UserLocalController;
import com.valdetec.texter.activities.main.v2.helper.SplitIOHelper;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.texter.components.AbstractComponent;
import com.valdetec.texter.components.faceecosystem.FaceEcosystemNameLoaderFactory;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.components.scheduling.PrioritizableRunnable;
import com.valdetec.texter.components.scheduling.PriorityWorkUnitRunner;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.dto.User;
import com.valdetec.texter.exception.NoLinesAssignedException;
import com.valdetec.texter.util.ApiSettingsSaver;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.DynamicFields;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.PendoHelper;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.NameUtil;
import com.valdetec.util.phone.FallbackParserException;
import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.ApiSettingsController;
import com.valdetec.webclient2.AppController;
import com.valdetec.webclient2.ExtendedSessionController;
import com.valdetec.webclient2.LinesController;
import com.valdetec.webclient2.OperatorController;
import com.valdetec.webclient2.UserController;
import com.valdetec.webclient2.dto.LineUnreadData;
import com.valdetec.webclient2.dto.Operator;
import com.valdetec.webclient2.dto.SwitchboardAccountData;
import com.valdetec.webclient2.exception.NotAuthenticatedException;
import com.valdetec.webclient2.exception.PasswordExpiredException;
import com.valdetec.webclient2.response.ApiSettingsResponseParser;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

import valdetec.mobile.SDKManager;

public class AccountComponent extends AbstractComponent implements AccountApi {

    public static final String TAG = "ACCOUNT_COMPONENT";

    // 0 = unauthenticated, 1 = authenticated, 2 = authenticating
    private static int authenticationState;

    @Inject
    @Named("userController")
    @Singleton
    private UserController userController;

    @Inject
    @Named("userLocalController")
    @Singleton
    private UserLocalController userLocalController;

    @Inject
    @Named("linesController")
    @Singleton
    private LinesController linesController;

    @Inject
    @Named("linesLocalController")
    @Singleton
    private LinesLocalController linesLocalController;

    @Inject
    @Named("accountLocalController")
    @Singleton
    private AccountLocalController accountLocalController;

    @Inject
    @Named("operatorController")
    @Singleton
    private OperatorController operatorController;

    @Inject
    @Named("operatorLocalController")
    @Singleton
    private OperatorLocalController operatorLocalController;

    @Inject
    @Named("sessionController")
    @Singleton
    private ExtendedSessionController sessionController;

    @Inject
    @Named("apiSettingsController")
    @Singleton
    private ApiSettingsController apiSettingsController;

    @Inject
    @Named("appController")
    @Singleton
    private AppController appController;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    private FirebaseCrashlytics crashlytics;

    public AccountComponent() {
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    protected void onInit() {
        parent.configuration.account = this;

        subscribe("/account/login/auto", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {

                /*
                 * Cold Boot with Session
                 */
                Log.d(TAG, "AutoLogin step 1");

                if (!SessionSaver.getInstance(getContext()).isActiveAccountExists()) {

                    Log.d(TAG, "AutoLogin step 1a - no active account");
                    // --------------------
                    // NO ACCOUNT:
                    // * clean up stored data and report the failure
                    // --------------------
                    cleanData(getContext());
                    parent.publish("/fail/account/login/auto");
                    return;
                }

                Log.d(TAG, "AutoLogin step 2  - check authentication state");
                // Only a completed login (1) takes this shortcut and reports success right away.
                if (authenticationState == LOGIN_STATE_AUTHENTICATED) {
                    /* we are already authenticated !skip the whole process */
                    /* but let the world know we can move on*/

                    MobileSdkHelperKt.loginUserOnMobileSDK(getContext());

                    parent.publish("/success/account/login/auto");
                    crashlytics.log(TAG + " Auto-login succeeded for authenticated user");
                    Log.d(TAG, "Login process succeeded");
                    return;
                }

                // Marked as authenticating before the network call. Reaching the next assignment
                // means the call did not throw.
                authenticationState = LOGIN_STATE_AUTHENTICATING;
                try {
                    Log.d(TAG, "AutoLogin step 3  - authentication state=" + authenticationState);
                    // Call out to the internet.
                    parent.configuration.network.loginViaSessionKeyOrToken(getSessionKey(getContext()), getAuth0Token(getContext()));
                    authenticationState = LOGIN_STATE_AUTHENTICATED;

                    Log.d(TAG, "AutoLogin step 4 - Generate UUID if not existing");
                    // An empty UUID means no earlier login has completed since the last cleanData.
                    // The database is cleared and a new UUID stored only in that case.
                    if (StringUtils.isEmpty(getUUID(getContext()))) {
                        putUUID(getContext(), UUID.randomUUID().toString());
                        parent.configuration.data.clearDatabaseForNewUser();
                        resetVersionIfNeeded();
                    }

                    Log.d(TAG, "AutoLogin step 5 - update user data");
                    publish("/update/account/lines");

                    Log.d(TAG, "AutoLogin step 6 - update capabilities and signature");
                    publish("/configure/capabilities/signature");

                    Log.d(TAG, "AutoLogin step 7 - push notification registration");
                    registerGooglePush();

                    if (SessionSaver.getInstance(getContext()).isV1()) {
                        publish("/account/contacts/load/full");
                    }

                    Log.d(TAG, "Login process succeeded");
                    MobileSdkHelperKt.loginUserOnMobileSDK(getContext());
                    crashlytics.log(TAG + " Auto-login succeeded after authenticating user");
                    parent.publish("/success/account/login/auto");

                } catch (Exception ex) {
                    Log.e("", "Failed to login", ex);
                    crashlytics.log("Failed to autologin: " + ex);
                    cleanData(getContext());
                    authenticationState = LOGIN_STATE_UNAUTHENTICATED;
                    parent.publish("/fail/account/login/auto");
                }
            }
        });

        subscribe("/update/account/lines", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                Log.d(TAG, "Update account before updating lines");
                long accountId = getActiveLine(getContext());
                String sessionKey = getSessionKey(getContext());
                String regionCode = getRegionCode(getContext());
                Account account = handleAccountSetup(accountId, sessionKey, regionCode);

                // A failed user load ends here without publishing the lines UI update.
                if (account == null) return;

                // With a session key the returned lines are matched against the account number.
                // Without one the lines are fetched and saved, but the active line is left as it
                // is.
                if (SessionSaver.getInstance(getContext()).getSessionKey() != null) {
                    Log.d(TAG, "Update lines by using sessionKey");
                    List<Line> lines;
                    if (account.isOperatorEnabled()) {
                        lines = getLines(null);
                    } else {
                        lines = getAllSwitchboardLines();
                    }
                    // Both numbers are formatted the same way before comparing. When formatting
                    // fails, the raw stored number is compared instead.
                    String accountNumber;
                    try {
                        accountNumber = PhoneNumberUtil.getPhoneNumberForDisplay(getMobileNumber(), getRegionCode(getContext()));
                    } catch (FallbackParserException e) {
                        Log.e(TAG, "Failed to format account number");
                        accountNumber = account.getPhoneNumber();
                    }

                    // The first line whose display-formatted number equals the account number
                    // becomes active. If none match, the active line is unchanged.
                    for (Line line : lines) {
                        String lineNumber;
                        try {
                            lineNumber = PhoneNumberUtil.getPhoneNumberForDisplay(line.getPhoneNumber(), getRegionCode(getContext()));
                        } catch (FallbackParserException e) {
                            Log.e(TAG, "Failed to format line number");
                            lineNumber = line.getPhoneNumber();
                        }

                        if (lineNumber.equals(accountNumber)) {
                            putActiveLine(getContext(), line.getLineId());
                            break;
                        }
                    }

                } else {
                    if (account.isOperatorEnabled()) {
                        getLines(getDefaultLine());
                    } else {
                        getAllSwitchboardLines();
                    }

                }

                publish("/update/lines/ui");
            }
        });

        subscribe("/account/login/password", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {

                String username = EventDataUtil.getString(eventData, 0);
                String password = EventDataUtil.getString(eventData, 1);
                String regionCode = EventDataUtil.getString(eventData, 2);

                // Overwrites index 1 of the event data, which held the password, after it has been
                // copied into the local above.
                EventDataUtil.setExtra(eventData, 1, null);

                authenticationState = LOGIN_STATE_AUTHENTICATING;

                try {
                    Log.d(TAG, "Login username/number step 1");
                    // The previous account's data is wiped before the network login. The session
                    // key read next therefore comes from this login.
                    cleanData(getContext());

                    Log.d(TAG, "Login username/number step 2");
                    parent.configuration.network.loginViaUserNamePassword(username, password);

                    String sessionKey = getSessionKey(getContext());

                    Log.d(TAG, "Login username/number step 2-a - resetVersion");
                    resetVersionIfNeeded();

                    Log.d(TAG, "Login username/number step 3 - Generate UUID");
                    putUUID(getContext(), UUID.randomUUID().toString());

                    Log.d(TAG, "Login username/number step 4 - setup account");
                    Account account = handleAccountSetup(0, sessionKey, regionCode);

                    if (account == null) {
                        throw new Exception("Could not load user.");
                    }
                    SessionSaver.getInstance(getContext()).putRegionCode(regionCode);

                    Log.d(TAG, "Login username/number step 5 - get capabilities");
                    getCapabilities(sessionKey, null);

                    List<Line> lines;
                    if (account.isOperatorEnabled()) {
                        lines = getLines(null);
                    } else {
                        lines = getAllSwitchboardLines();
                    }

                    /* set the active line to the line matching the account number */
                    Log.d(TAG, "Login username/number step 5a - get lines");
                    String accountNumber;
                    try {
                        accountNumber = PhoneNumberUtil.getPhoneNumberForDisplay(account.getPhoneNumber(), account.getRegionCode());
                    } catch (FallbackParserException e) {

                        Log.e(TAG, "Failed to format account number");
                        accountNumber = account.getPhoneNumber();
                    }

                    for (Line line : lines) {

                        String lineNumber;
                        try {
                            lineNumber = PhoneNumberUtil.getPhoneNumberForDisplay(line.getPhoneNumber(), account.getRegionCode());
                        } catch (FallbackParserException e) {

                            Log.e(TAG, "Failed to format line number");
                            lineNumber = line.getPhoneNumber();
                        }

                        if (lineNumber.equals(accountNumber)) {
                            putActiveLine(getContext(), line.getLineId());
                            break;
                        }
                    }

                    Log.d(TAG, "Login step 6 - get custom signature");
                    if (!isV1(getContext())) {
                        saveCustomSignature(sessionKey, null);
                    }

                    // Authenticated is set only after lines, the active line and the signature are
                    // in place, and before push registration.
                    authenticationState = LOGIN_STATE_AUTHENTICATED;

                    Log.d(TAG, "Login step 7");
                    registerGooglePush();

                    if (SessionSaver.getInstance(getContext()).isV1()) {
                        publish("/account/contacts/load/full");
                    }

                    Log.d(TAG, "Login process succeeded");
                    MobileSdkHelperKt.loginUserOnMobileSDK(getContext());
                    crashlytics.log(TAG + " Login process via Session Key succeeded");

                    parent.publish("/done/account/login");

                } catch (NotAuthenticatedException exception) {
                    authenticationState = LOGIN_STATE_UNAUTHENTICATED;
                    cleanData(getContext());
                    parent.publish("/fail/account/auth/problem");
                } catch (PasswordExpiredException exception) {
                    authenticationState = LOGIN_STATE_UNAUTHENTICATED;
                    cleanData(getContext());
                    parent.publish("/fail/account/password/expired", exception.getMessage());
                } catch (Exception e) {

                    Log.e("", "Failed to login", e);
                    authenticationState = LOGIN_STATE_UNAUTHENTICATED;
                    cleanData(getContext());
                    parent.publish("/fail/account/login/password");
                }
            }
        });

        subscribe("/account/login/auth0", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String username = EventDataUtil.getString(eventData, 0);
                String password = EventDataUtil.getString(eventData, 1);
                String regionCode = EventDataUtil.getString(eventData, 2);

                String clientId = getContext().getString(R.string.com_auth0_client_id);
                String domain = getContext().getString(R.string.com_auth0_domain);
                String audience = getContext().getString(R.string.auth0_audience);
                String scope = getContext().getString(R.string.auth0_scope);
                String realm = getContext().getString(R.string.realmOrDbConnection);

                Auth0 auth0 = new Auth0(clientId, domain);
                auth0.setOIDCConformant(true);
                AuthenticationAPIClient authentication = new AuthenticationAPIClient(auth0);
                authentication
                        .login(username, password, realm)
                        .setScope(scope)
                        .setAudience(audience)
                        .start(new BaseCallback<Credentials, AuthenticationException>() {
                            @Override
                            public void onSuccess(Credentials credentials) {
                                loginAuth0(credentials, regionCode);
                            }

                            @Override
                            public void onFailure(AuthenticationException error) {
                                parent.publish("/fail/account/login/password");
                            }
                        });
            }
        });

        // Reuses the loginAuth0 flow for tokens received through SSO
        subscribe("/account/login/sso", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String accessToken = EventDataUtil.getString(eventData, 0);
                String type = EventDataUtil.getString(eventData, 1);
                String refreshToken = EventDataUtil.getString(eventData, 2);
                String regionCode = EventDataUtil.getString(eventData, 3);
                loginSSO(accessToken, type, refreshToken, regionCode);
            }
        });

        subscribe("/account/line/setup", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                long accountId = EventDataUtil.getLong(eventData, 0);

                setupLine(accountId);
            }
        });

        subscribe("/account/logout", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) {

                publish("/account/loading/stop");
                // Each cleanup step has its own try, so a failure in one is recorded and the later
                // steps and the logout event still run.
                try {
                    // The active line is read before cleanData below wipes the session, so
                    // unregistering still targets the line that was in use.
                    unregisterGooglePush(getActiveLine(getContext()));
                } catch (Exception e) {
                    crashlytics.log("Failed to unregister google push");
                    crashlytics.recordException(e);
                }

                try {
                    CapabilityManager.clearAccountCapabilities(getContext());
                } catch (Exception e) {
                    crashlytics.log("Failed to clear capabilities on logout");
                    crashlytics.recordException(e);
                }

                try {
                    ApiSettingsSaver.getInstance(getContext()).clearData();
                } catch (Exception e) {
                    crashlytics.log("Failed to clear api settings on logout");
                    crashlytics.recordException(e);
                }

                authenticationState = LOGIN_STATE_UNAUTHENTICATED;

                cleanData(getContext());

                SDKManager.userLogout();

                SplitIOHelper.getInstance(getContext()).logout();

                crashlytics.log(TAG + " Logging out");
                parent.publish("/done/account/logout");
            }
        });

        subscribe("/configure/signature", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {

                // The signature fetch is queued as a work unit with priority 10 instead of running
                // inside this handler.
                PrioritizableRunnable runnable = new PrioritizableRunnable(new Runnable() {
                    @Override
                    public void run() {
                        saveCustomSignature(getSessionKey(getContext()), getAuth0Token(getContext()));
                    }
                }, PriorityWorkUnitRunner.PRIORITY_SIGNATURE_LENGTH_LOAD_OPERATION);
                Log.d(TAG, "UPDATE_SIGNATURE");
                publish("/app/workunit/enqueue", runnable);
            }
        });

        subscribe("/configure/capabilities/signature", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String auth0Token = getAuth0Token(getContext());
                String sessionKey = getSessionKey(getContext());
                configureCapabilitiesAndSignature(auth0Token, sessionKey, SessionSaver.getInstance(getContext()).isV1());
            }
        });

        subscribe("/configure/user", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                try {
                    handleAccountSetup(getActiveLine(getContext()), getSessionKey(getContext()), getRegionCode(getContext()));
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to update user:" + ex.toString());
                    crashlytics.log("Failed to update user");
                    crashlytics.recordException(ex);
                }
            }
        });
        subscribe("/intent/received/account.logout", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) {
                Log.d(TAG, "Logout intent received - Account Logout");
                publish("/account/logout");
            }
        });

        subscribe("/switchboard/accounts/lineUnreadCount", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                Integer data = getSelfExcludedLineUnreadCount();
                publish("/done/switchboard/accounts/lineUnreadCount", data);
            }
        });

        subscribe("/switchboard/accounts/allLinesUnreadCount", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                List<LineUnreadData> data = getAllLinesUnreadCount();
                publish("/done/switchboard/accounts/allLinesUnreadCount", data);
            }
        });
    }

    /**
     * Wipes session storage, the local database, dynamic fields and mobile SDK state. Every failed
     * login and every logout goes through here.
     */
    private void cleanData(Context context) {
        SessionSaver.getInstance(context).cleanAll();
        parent.configuration.data.clearDatabaseForNewUser();
        DynamicFields.clear();

        MobileSdkHelperKt.clear();
    }

    /**
     * Throws on a null or empty result, so callers never receive an empty list. Each line is saved
     * locally before returning.
     */
    private List<Line> getLines(Long accountId) throws Exception {
        List<Line> lines = linesController.getLines(getContext(), getSessionKey(getContext()), accountId);
        if (lines == null || lines.isEmpty())
            throw new Exception("Unable to get lines");

        for (Line line : lines) {
            linesLocalController.save(line);
        }
        return lines;
    }

    /**
     * A null default line is turned into NoLinesAssignedException.
     */
    private Long getDefaultLine() throws IOException {
        Long accountId = linesController.getDefaultLine(getContext(), getSessionKey(getContext()));
        if (accountId == null)
            throw new NoLinesAssignedException("Unable to get default line");
        return accountId;
    }

    /**
     * Unlike getLines, a null server result yields an empty list without throwing. Each entry is
     * saved locally as a Line.
     */
    private List<Line> getAllSwitchboardLines() throws Exception {
        List<Line> lines = new ArrayList<>();
        List<SwitchboardAccountData> switchboardAccountDataList = linesController.getAllSwitchboardLines(getContext(), getSessionKey(getContext()));
        if (switchboardAccountDataList != null) {
            for (SwitchboardAccountData switchboardAccountData : switchboardAccountDataList) {
                Line line = new Line(switchboardAccountData.getUserId(), switchboardAccountData.getPhoneNumber(), switchboardAccountData.getDisplayName());
                lines.add(line);
                linesLocalController.save(line);
            }
        }

        return lines;
    }

    @Override
    public Account handleAccountSetup() throws Exception {
        return handleAccountSetup(getActiveLine(getContext()),
                getSessionKey(getContext()),
                getRegionCode(getContext()));
    }

    /**
     * Returns null when the user cannot be loaded. Callers either return early or throw "Could not
     * load user."
     */
    private Account handleAccountSetup(long userId, String sessionKey, String regionCode) throws Exception {
        // A userId of 0 leaves the stored active line unchanged.
        if (userId != 0)
            SessionSaver.getInstance(getContext()).putActiveLine(userId);

        User webUser = forceWebUserReload(sessionKey, regionCode);
        if (webUser == null) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("Error__Loading__User", null);
            return null;
        }

        Account account = new Account();
        account.setActive(true);
        account.setType(Account.Type.ADMIN);
        account.setDisplayName(NameUtil.getFullName(webUser.getFirstName(), webUser.getLastName()));
        account.setUserId(webUser.getUserId());
        account.setPhoneNumber(PhoneNumberUtil.optPhoneNumberForStorage(webUser.getMobileNumber(), regionCode));
        account.setRegionCode(regionCode);
        account.setDeviceId(webUser.websiteDeviceId);
        account.setOperatorEnabled(webUser.isOperatorEnabled());

        // Falls back to the unformatted mobile number when the storage format produces a blank
        // value.
        if (StringUtils.isBlank(account.getPhoneNumber()))
            account.setPhoneNumber(webUser.getMobileNumber());

        if (webUser.isOperatorEnabled()) {
            /* grab the operator */
            Operator operator = operatorController.get(getContext(), sessionKey);
            // A missing operator aborts setup. A missing operator list only logs, and the
            // multiuser flag keeps its previous value.
            if (operator == null) {
                crashlytics.log("Failed to load operator");
                throw new Exception("Could not load operator.");
            }

            account.setOperatorId(operator.getOperatorId());
            if (operator.getRole() != null) {
                // A role id of 2 maps to ADMIN, and any other id maps to OPERATOR. A missing role
                // also defaults to ADMIN.
                account.setType(operator.getRole().getRoleId() == 2 ? Account.Type.ADMIN : Account.Type.OPERATOR);
            } else {
                account.setType(Account.Type.ADMIN);
            }

            operatorLocalController.save(new com.valdetec.texter.dto.Operator(operator, webUser.getUserId()));
            List<Operator> operators = operatorController.list(getContext(), sessionKey);
            if (operators != null) {
                updateOperators(DtoConversionUtilities.toLocalOperatorList(operators), webUser.getUserId());
                // Multiuser is true only when the account has more than one operator.
                SessionSaver.getInstance(getContext()).putMultiuser(operators.size() > 1);
            } else {
                crashlytics.log("Failed to load operator list");
            }

            SessionSaver.getInstance(getContext()).putAccountFirstName(operator.getFirstName());
            SessionSaver.getInstance(getContext()).putAccountLastName(operator.getLastName());
            SessionSaver.getInstance(getContext()).putEmail(operator.getEmail());
            SessionSaver.getInstance(getContext()).putTitle(operator.getTitle());
        } else {
            SessionSaver.getInstance(getContext()).putAccountFirstName(webUser.getFirstName());
            SessionSaver.getInstance(getContext()).putAccountLastName(webUser.getLastName());
            SessionSaver.getInstance(getContext()).putEmail(webUser.getEmail());
            SessionSaver.getInstance(getContext()).putTitle(webUser.getTitle());
        }

        SessionSaver.getInstance(getContext()).putUserId(account.getUserId());
        SessionSaver.getInstance(getContext()).putOperatorId(account.getOperatorId());
        SessionSaver.getInstance(getContext()).putType(account.getType());
        SessionSaver.getInstance(getContext()).putDeviceId(account.getDeviceId());
        SessionSaver.getInstance(getContext()).putPhoneNumber(account.getPhoneNumber());
        SessionSaver.getInstance(getContext()).putTollFree(CommonUtil.isTollFreeNumber(account.getPhoneNumber(), account.getRegionCode()));
        SessionSaver.getInstance(getContext()).putDisplayName(account.getDisplayName());
        SessionSaver.getInstance(getContext()).putOrgCustomerId(webUser.orgCustomerId);
        SessionSaver.getInstance(getContext()).putAccountId(webUser.accountId);
        // Must stay after the SessionSaver writes above, because RegisterFirebaseUserDetails reads
        // the phone number, operator id and org customer id back from SessionSaver.
        RegisterFirebaseUserDetails();
        PendoHelper.updateVisitor(getContext());
        SplitIOHelper.getInstance(getContext()).initializeSplit();

        return account;
    }

    private void RegisterFirebaseUserDetails() {
        Context context = getContext();
        SessionSaver sessionSaver = SessionSaver.getInstance(context);
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        String lineNumber = sessionSaver.getPhoneNumber();

        if (lineNumber != null && !lineNumber.isEmpty()) {
            firebaseCrashlytics.setCustomKey("line_number", lineNumber);
        }

        boolean isAccountVersion1 = sessionSaver.isV1();

        long operatorId = sessionSaver.getOperatorId();
        String userIdStr;
        String version;
        // V1 accounts are identified by orgCustomerId and report version "1.0". All others use
        // operatorId and report "2.0".
        if (isAccountVersion1) {
            long orgCustomerId = sessionSaver.getOrgCustomerId();
            userIdStr = String.valueOf(orgCustomerId);

            version = "1.0";
        } else {
            userIdStr = String.valueOf(operatorId);

            version = "2.0";
        }

        firebaseCrashlytics.setCustomKey("account_version", version);
        firebaseCrashlytics.setUserId(userIdStr);

        firebaseAnalytics.setUserProperty("account_version", version);
        firebaseAnalytics.setUserProperty("user_id", userIdStr);
        firebaseAnalytics.setUserId(userIdStr);
    }

    private void registerGooglePush() {
        parent.publish("/gcm/push/register");
    }

    private void unregisterGooglePush(Long accountId) throws Exception {
        parent.publish("/gcm/push/unregister", accountId);
    }

    @Override
    public int getAuthenticationState() {
        return authenticationState;
    }

    /**
     * Returns null unless authenticationState is exactly 1, so it also returns null while a login
     * is still running.
     */
    @Override
    public User forceWebUserReload() {
        Log.d(TAG, "Authentication state=" + authenticationState);
        if (authenticationState != LOGIN_STATE_AUTHENTICATED) {
            crashlytics.log("E/" + TAG + "User reload with authentication state = " + authenticationState);
            return null;
        }

        return forceWebUserReload(getSessionKey(getContext()), getRegionCode(getContext()));
    }

    /**
     * Null unless authenticated and an active account is stored.
     */
    public String getMobileNumber() {
        if (authenticationState != LOGIN_STATE_AUTHENTICATED)
            return null;

        if (!SessionSaver.getInstance(getContext()).isActiveAccountExists())
            return null;

        return TexterStringUtil.formatForSavingToCloud(getContext(), SessionSaver.getInstance(getContext()).getPhoneNumber());
    }

    /**
     * Returns null both when the cloud returns no user and when any exception is thrown. The
     * exception is recorded and not rethrown.
     */
    private User forceWebUserReload(String sessionKey, String regionCode) {
        try {
            com.valdetec.webclient2.dto.User webUser = userController.getUserFromCloud(getContext(), sessionKey);

            if (webUser != null) {
                User localUser = DtoConversionUtilities.convertUser(getContext(), webUser);

                /* TODO this is a weird place to update this */
                String displayName = NameUtil.getFullName(localUser.getFirstName(), localUser.getLastName());
                // The cache and the published update are both keyed by the storage form of the
                // mobile number, the key the conversation list reads, as the account's number is.
                String storageNumber = StringUtils.defaultIfBlank(PhoneNumberUtil.optPhoneNumberForStorage(localUser.getMobileNumber(), regionCode), localUser.getMobileNumber());
                FaceEcosystemNameLoaderFactory.getFaceEcosystemNameCache(getContext()).put(storageNumber, displayName);
                parent.publish("/faceecosystem/name/update", storageNumber, displayName);

                return localUser;
            }

        } catch (Exception ex) {
            crashlytics.recordException(ex);
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    /**
     * Returns false for a null response, an unsuccessful response or any exception.
     * resetVersionIfNeeded ignores the result.
     */
    private boolean resetVersion() {
        try {
            SuccessResponse response = sessionController.resetVersion(getContext(), getSessionKey(getContext()));

            return response != null && response.isSuccess();
        } catch (Exception e) {
            Log.e(TAG, "Reset version failed: " + e.getMessage());
            return false;
        }
    }

    public void loginAuth0(Credentials credentials, String regionCode) {
        loginAuth0(credentials.getAccessToken(), credentials.getType(), credentials.getRefreshToken(), regionCode);
    }

    // SSO logins go through the same token flow as Auth0
    public void loginSSO(String accessToken, String type, String refreshToken, String regionCode) {
        loginAuth0(accessToken, type, refreshToken, regionCode);
    }

    private void loginAuth0(String accessToken, String type, String refreshToken, String regionCode) {
        authenticationState = LOGIN_STATE_AUTHENTICATING;
        try {
            Log.d(TAG, "Login Auth0 step 1 - process received token");
            parent.configuration.network.processAuth0Token(accessToken, type, refreshToken);
            String auth0Token = getAuth0Token(getContext());

            Log.d(TAG, "Login Auth0 step 2 - get default line");
            Long accountId = getDefaultLine();

            /* before beginning the app, we need to store the default active line id */
            putActiveLine(getContext(), accountId);

            Log.d(TAG, "Login Auth0 step 2-a - resetVersion");
            resetVersionIfNeeded();

            Log.d(TAG, "Login Auth0 step 3 - Generate UUID");
            putUUID(getContext(), UUID.randomUUID().toString());

            Log.d(TAG, "Login Auth0 step 4 - setup account");
            // No session key is passed here, so the user load runs with a null key after the Auth0
            // token was processed above.
            Account account = handleAccountSetup(accountId, null, regionCode);

            if (account == null) {
                throw new Exception("Could not load user.");
            }
            SessionSaver.getInstance(getContext()).putRegionCode(regionCode);

            Log.d(TAG, "Login Auth0 step 5 - get capabilities");
            getCapabilities(null, auth0Token);

            List<Line> lines;

            if (account.isOperatorEnabled()) {
                Log.d(TAG, "Login Auth0 step 5a - get lines");
                lines = getLines(accountId);
            } else {
                lines = getAllSwitchboardLines();
            }

            // With more than one line the flow stops here: the active line is reset to 0 and the
            // line switcher takes over. Signature, push registration and the final success event
            // are skipped, and authenticationState stays at 2.
            if (lines != null && lines.size() > 1) {
                Log.d(TAG, "Login Auth0 - skipping to line switcher");
                putActiveLine(getContext(), 0L);
                parent.publish("/skip/to/line/switcher");
                return;
            }

            Log.d(TAG, "Login Auth0 step 6 - get custom signature");
            if (!isV1(getContext())) {
                saveCustomSignature(null, auth0Token);
            }

            authenticationState = LOGIN_STATE_AUTHENTICATED;

            Log.d(TAG, "Login Auth0 step 7 - register push notifications");
            registerGooglePush();

            if (SessionSaver.getInstance(getContext()).isV1()) {
                publish("/account/contacts/load/full");
            }

            Log.d(TAG, "Login process succeeded");
            MobileSdkHelperKt.loginUserOnMobileSDK(getContext());
            crashlytics.log(TAG + " Login process via auth0 token succeeded");
            parent.publish("/done/account/login");

        } catch (NoLinesAssignedException ex) {
            authenticationState = LOGIN_STATE_UNAUTHENTICATED;
            cleanData(getContext());
            parent.publish("/fail/account/no/lines");
        } catch (NotAuthenticatedException ex) {
            authenticationState = LOGIN_STATE_UNAUTHENTICATED;
            cleanData(getContext());
            parent.publish("/fail/account/auth/problem");
        } catch (PasswordExpiredException ex) {
            authenticationState = LOGIN_STATE_UNAUTHENTICATED;
            cleanData(getContext());
            parent.publish("/fail/account/password/expired", ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to login via auth0", ex);
            authenticationState = LOGIN_STATE_UNAUTHENTICATED;
            cleanData(getContext());
            parent.publish("/fail/account/login/password");
        }
    }

    private void setupLine(long accountId) {

        try {
            String regionCode = getRegionCode(getContext());
            Long lineLeft = getActiveLine(getContext());

            publish("/account/loading/stop");

            Log.d(TAG, "Setup line - step 1");
            // The exchange must run before handleAccountSetup, because it may replace the stored
            // session key and the key is read again on the next line.
            performSessionExchange(accountId);

            Account account = handleAccountSetup(accountId, getSessionKey(getContext()), regionCode);

            if (account == null) {
                throw new Exception("Could not load user.");
            }

            Log.d(TAG, "Setup line - step 2");

            Log.d(TAG, "Setup line step 2-a - resetVersion");
            resetVersionIfNeeded();

            SessionSaver.getInstance(getContext()).putRegionCode(regionCode);

            Log.d(TAG, "Setup line - step 4");
            configureCapabilitiesAndSignature(getAuth0Token(getContext()), getSessionKey(getContext()), isV1(getContext()));

            authenticationState = LOGIN_STATE_AUTHENTICATED;

            parent.configuration.data.clearDatabaseForSwitchingLine();

            Log.d(TAG, "Setup line - step 5");
            // The line left was read before handleAccountSetup set the new one.
            unregisterGooglePush(lineLeft);
            parent.configuration.data.clearDatabaseForSwitchingLine();
            publish("/system/notification/unread/clear");
            registerGooglePush();

            Log.d(TAG, "Setup line - successfully");
            parent.publish("/done/account/line/setup");
        } catch (Exception ex) {
            Log.e(TAG, "Failed to setup line", ex);
            parent.publish("/fail/account/line/setup");
        }
    }

    /**
     * Only non-V1 accounts reset the version.
     */
    private void resetVersionIfNeeded() {
        if (!isV1(getContext())) {
            resetVersion();
        }
    }

    /**
     * Runs only when a session key is stored and no Auth0 token is. An accountId of 0 then throws.
     * An unsuccessful response throws. An empty or null response body keeps the old key.
     */
    private void performSessionExchange(long accountId) throws Exception {
        String sessionKey = getSessionKey(getContext());
        String auth0Token = getAuth0Token(getContext());

        if (sessionKey == null || sessionKey.isEmpty()) {
            //session exchange only applies when using a session key without an auth0 token
            return;
        } else {
            if (auth0Token == null || auth0Token.isEmpty()) {
                if (accountId != 0) {
                    CloudResponse<String> response = sessionController.exchangeSession(getContext(), sessionKey, accountId);
                    if (response == null || !response.isSuccess()) {
                        throw new Exception("Failed to exchange session");
                    }
                    if (response.getResponse() != null && !response.getResponse().isEmpty()) {
                        putSessionKey(getContext(), response.getResponse());
                        MobileSdkHelperKt.setAuthToken(response.getResponse(), getContext());
                    }
                } else {
                    throw new Exception("No line to switch found");
                }
            }
        }
    }

    private void configureCapabilitiesAndSignature(String auth0Token, String sessionKey, boolean isAccountV1) throws IOException {
        if (!isAccountV1) {
            saveCustomSignature(sessionKey, auth0Token);
        }
        getCapabilities(sessionKey, auth0Token);
    }

    private void getCapabilities(String sessionKey, String auth0Token) throws IOException {
        // Returns without any call when neither credential is present. Otherwise capabilities are
        // listed with the session key, which may be null on the Auth0 path.
        if (StringUtils.isEmpty(sessionKey) && StringUtils.isEmpty(auth0Token)) {
            return;
        }

        CapabilityManager.store(appController.listCapabilities(getContext(), sessionKey), getContext());

        boolean complianceEnabled = CapabilityManager.complianceEnabled(getContext());
        // The compliance message is fetched only when the capabilities just stored enable
        // compliance.
        if (complianceEnabled) {
            String compliance = appController.getComplianceMessage(getContext(), sessionKey);
            CapabilityManager.storeComplianceMessage(getContext(), compliance);
        }
    }

    private void saveCustomSignature(String sessionKey, String auth0Token) {
        // Same guard as getCapabilities. A failed settings fetch is recorded, and the saved
        // settings are then left untouched.
        if (StringUtils.isEmpty(sessionKey) && StringUtils.isEmpty(auth0Token)) {
            return;
        }

        ApiSettingsResponseParser parser = null;
        try {
            parser = new ApiSettingsResponseParser(apiSettingsController.getMap(getContext(), sessionKey));
        } catch (Exception e) {
            Log.e(TAG, "Failed to load API settings", e);
            crashlytics.recordException(e);
        }

        if (parser != null) {
            ApiSettingsSaver.getInstance(getContext()).putParserData(parser);
        }
    }

    protected void updateOperators(List<com.valdetec.texter.dto.Operator> operators, long accountId) {
        if (CollectionUtil.isNullOrEmpty(operators) || accountId == 0)
            return;

        // The copy keeps the caller's list whole, so the size check below can tell whether
        // removeAll dropped anything. The operator objects themselves are shared, so setAccountId
        // below still changes the caller's elements.
        List<com.valdetec.texter.dto.Operator> operatorsToInsert = new ArrayList<>(operators);

        for (com.valdetec.texter.dto.Operator operator : operatorsToInsert) {
            operator.setAccountId(accountId);
        }

        // Existing operators are read with the arguments 0 and 10000 for this account. Any of them
        // equal to an incoming operator is dropped from the insert list.
        List<com.valdetec.texter.dto.Operator> existingOperators = operatorLocalController.list(0, 10000, accountId);
        if (!CollectionUtil.isNullOrEmpty(existingOperators)) {
            operatorsToInsert.removeAll(existingOperators);
        }

        // Nothing matched an existing row, so all are inserted in one bulk call. Otherwise the
        // remaining ones are saved one by one.
        if (operatorsToInsert.size() == operators.size()) {
            operatorLocalController.bulkInsert(operatorsToInsert);
        } else {
            for (com.valdetec.texter.dto.Operator operator : operatorsToInsert) {
                operatorLocalController.save(operator);
            }
        }
    }

    /**
     * Returns null when the request throws.
     */
    private Integer getSelfExcludedLineUnreadCount() {
        String sessionKey = getSessionKey(getContext());
        Integer data = null;
        try {
            data = linesController.getSelfExcludedLineUnreadCount(getContext(), sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }
        return data;
    }

    /**
     * Returns an empty list when the request throws. Otherwise it returns whatever the controller
     * returned.
     */
    private List<LineUnreadData> getAllLinesUnreadCount() {
        List<LineUnreadData> listOfData = new ArrayList<>();
        String sessionKey = getSessionKey(getContext());
        try {
            listOfData = linesController.getAllLinesUnreadCount(getContext(), sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }
        return listOfData;
    }
}
