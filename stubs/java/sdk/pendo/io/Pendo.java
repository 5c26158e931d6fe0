/*
 * Stand-in for the Pendo SDK, which no registry serves: it keeps the application, API key and init
 * params it is given, and applies visitor switches to those params. It opens no network connection
 * and shows no guides.
 */
package sdk.pendo.io;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class Pendo {
    private static Application application;
    private static String apiKey;
    private static PendoInitParams initParams;

    private Pendo() {
    }

    public static synchronized void initSDK(Application app, String key, PendoInitParams params) {
        application = app;
        apiKey = key;
        initParams = params;
    }

    /**
     * Replaces the visitor and account of the kept init params; before initSDK it starts a new set.
     */
    public static synchronized void switchVisitor(String visitorId, String accountId,
                                                  Map<String, String> visitorData,
                                                  Map<String, String> accountData) {
        if (initParams == null) {
            initParams = new PendoInitParams();
        }
        initParams.setVisitorId(visitorId);
        initParams.setAccountId(accountId);
        initParams.setUserData(visitorData);
        initParams.setAccountData(accountData);
    }

    /**
     * Null until initSDK has been called.
     */
    public static synchronized Context getApplicationContext() {
        return application == null ? null : application.getApplicationContext();
    }

    public static class PendoInitParams {
        private String visitorId;
        private String accountId;
        private Map<String, String> userData;
        private Map<String, String> accountData;
        private PendoOptions pendoOptions;

        public void setVisitorId(String visitorId) {
            this.visitorId = visitorId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public void setUserData(Map<String, String> userData) {
            this.userData = userData;
        }

        public void setAccountData(Map<String, String> accountData) {
            this.accountData = accountData;
        }

        public void setPendoOptions(PendoOptions pendoOptions) {
            this.pendoOptions = pendoOptions;
        }
    }

    public static class PendoOptions {
        private final boolean fragmentIdentificationEnabled;

        private PendoOptions(boolean fragmentIdentificationEnabled) {
            this.fragmentIdentificationEnabled = fragmentIdentificationEnabled;
        }

        public static class Builder {
            private boolean fragmentIdentificationEnabled;

            public Builder setFragmentIdentificationEnabled(boolean enabled) {
                fragmentIdentificationEnabled = enabled;
                return this;
            }

            public PendoOptions build() {
                return new PendoOptions(fragmentIdentificationEnabled);
            }
        }
    }
}
