package com.valdetec.texter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.skin.ValdetecEditText;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlinx.atomicfu.AtomicBoolean;
import kotlinx.atomicfu.AtomicRef;
import stubserver.BackendServer;

/**
 * Plays the part of Android and of the outside world for one run of the app: the backend stand-in
 * on localhost, the manifest's content providers, the broker service created for the app's start and bind calls, started services'
 * intents delivered, started activities created and resumed, and the process's end.
 */
public final class TestHost {

    public static final int PORT = 18080;

    public final BackendServer server;
    public final Application app;
    private final ServiceController<AndroidTexterBrokerService> service;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    private TestHost() throws Exception {
        server = new BackendServer(Path.of("stubs/server/seed.json")).start(PORT);
        app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            if (info.name.startsWith("com.valdetec.")) {
                continue; // the app's own providers: Robolectric creates them at their first use
            }
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        service = Robolectric.buildService(AndroidTexterBrokerService.class).create();
        ComponentName name = new ComponentName(app, AndroidTexterBrokerService.class);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
    }

    /** The backend is up and the app's process runs; no screen yet. */
    public static TestHost start() throws Exception {
        return new TestHost();
    }

    /** Starts the launcher activity named in the manifest and waits for the first screen. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertNotNull("no launcher activity", found.isEmpty() ? null : found.get(0));
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Starts an activity the way Android does for an intent from outside the app. */
    public Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("nothing handles " + intent, info);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a phone number or user name and a password on the login screen and taps through. */
    public void typeLogin(String login, String password) {
        Activity screen = waitForScreen(LoginActivity.class);
        ((ValdetecEditText) screen.findViewById(R.id.loginpage_mobilenumber_input)).setText(login);
        screen.findViewById(R.id.loginpage_next_button).performClick();
        waitFor("password field", () -> screen.findViewById(R.id.loginpage_password_input).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.loginpage_login_button).getVisibility() == View.VISIBLE);
        ((ValdetecEditText) screen.findViewById(R.id.loginpage_password_input)).setText(password);
        screen.findViewById(R.id.loginpage_login_button).performClick();
    }

    /** From the launcher, signs in with the seeded password account and returns the conversation list. */
    public ConversationsActivity signIn() {
        launch();
        typeLogin("2065550100", "texter123");
        return waitForScreen(ConversationsActivity.class);
    }

    /** The screen on top: the newest activity not finished. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Runs the main looper, hands started services their intents and opens started activities. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (AndroidTexterBrokerService.class.getName().equals(className(next))) {
                service.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < activities.size(); i++) {
            Activity a = activities.get(i).get();
            Intent started;
            while ((started = shadowOf(a).getNextStartedActivity()) != null) {
                if (app.getPackageName().equals(packageOf(started))) {
                    ActivityController<? extends Activity> c;
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(componentOf(started).getClassName());
                        c = Robolectric.buildActivity(cls, started).setup();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    activities.add(c);
                    if (a.isFinishing() && !a.isDestroyed()) {
                        activities.get(i).pause().stop().destroy();
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds; background threads and the server work meanwhile. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + (top() == null ? null : top().getClass().getSimpleName()) + " " + texts(top()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the given screen is on top and returns it. */
    public <T extends Activity> T waitForScreen(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(top()));
        return cls.cast(top());
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The process ends: screens and service go, and what lived in memory goes with them. */
    public void stop() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        service.destroy();
        server.stop();
        endProcess();
    }

    /** Clears the app's in-memory singletons, as a new process would start without them. */
    static void endProcess() {
        try {
            Class<?> db = Class.forName("valdetec.mobile.database.DatabaseManager");
            for (String f : new String[]{"databaseRef", "dbQueryRef"}) {
                Field field = db.getDeclaredField(f);
                field.setAccessible(true);
                ((AtomicRef<?>) field.get(null)).setValue(null);
            }
            Field init = Class.forName("valdetec.mobile.SDKManager").getDeclaredField("sdkInitializedRef");
            init.setAccessible(true);
            ((AtomicBoolean) init.get(null)).setValue(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FirebaseApp.clearInstancesForTest();
    }

    private static String className(Intent intent) {
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private String packageOf(Intent intent) {
        ComponentName c = componentOf(intent);
        return c == null ? null : c.getPackageName();
    }

    private ComponentName componentOf(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
