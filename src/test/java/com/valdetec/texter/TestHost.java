package com.valdetec.texter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.activities.main.v2.ConversationsActivity;
import com.valdetec.texter.activities.main.v2.LineSwitcherActivity;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.skin.ValdetecEditText;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlinx.atomicfu.AtomicBoolean;
import kotlinx.atomicfu.AtomicRef;
import stubserver.BackendServer;
import valdetec.mobile.translator.TranslationController;

/**
 * Plays the part of Android and of the outside world for one run of the app: the backend stand-in
 * on localhost, the manifest's content providers, the broker service created for the app's start and bind calls, started services'
 * intents delivered, started activities opened over the one on top and finished ones destroyed (results of those started for one
 * handed back), and the process's end.
 */
public final class TestHost {

    public static final int PORT = 18080;
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public final BackendServer server;
    public final Application app;
    private ServiceController<AndroidTexterBrokerService> service;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Activity, ResultTo> resultTo = new HashMap<>();
    /** Intents the app sent to other apps (the browser), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    private TestHost() throws Exception {
        server = new BackendServer(Path.of("stubs/server/seed.json")).start(PORT);
        app = RuntimeEnvironment.getApplication();
        // The device plays the app's sounds (res/raw), which Robolectric's MediaPlayer only does for known media.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        installBrowser();
        createProcess();
    }

    /** A browser is installed: it opens http(s) links; it offers no Custom Tabs service. */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /** What Android sets up as the process starts: the libraries' providers and the broker service. */
    private void createProcess() throws Exception {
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

    /** The app's process ends and a new one starts; files, preferences and the backend stay. */
    public void restartProcess() throws Exception {
        activities.forEach(TestHost::destroy);
        activities.clear();
        service.destroy();
        endProcess();
        app.onCreate();
        createProcess();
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
        assertNotNull("nothing handles " + intent, componentOf(intent));
        Activity opened = open(intent);
        idle();
        return opened;
    }

    /**
     * Android pauses the activity on top; for FLAG_ACTIVITY_CLEAR_TASK it destroys the task's activities;
     * it hands the intent to an activity it reuses or creates and resumes a new one; then it stops the one that was on top.
     */
    private Activity open(Intent intent) {
        ActivityController<? extends Activity> covered = activities.stream().filter(c -> c.get().isResumed()).findFirst().orElse(null);
        if (covered != null) {
            covered.pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            activities.forEach(TestHost::destroy);
        }
        ActivityController<? extends Activity> opened = reuse(intent);
        if (opened == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(componentOf(intent).getClassName());
                opened = Robolectric.buildActivity(cls, intent).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            activities.add(opened);
        }
        if (covered != null && covered != opened && !covered.get().isDestroyed()) {
            covered.stop();
        }
        return opened.get();
    }

    /** Android pauses an activity that is resumed, then stops and destroys it. */
    private static void destroy(ActivityController<? extends Activity> c) {
        if (!c.get().isDestroyed()) {
            if (c.get().isResumed()) {
                c.pause();
            }
            c.stop().destroy();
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

    /** On a conversation list, the user taps the line's name and picks the line; returns the new line's list. */
    public ConversationsActivity switchLine(Activity list, String line) {
        list.findViewById(R.id.click_area).performClick();
        RecyclerView lines = waitForScreen(LineSwitcherActivity.class).findViewById(R.id.line_switcher_recyclerview);
        waitFor(line, () -> row(lines, line) != null);
        row(lines, line).performClick();
        waitFor("the list of " + line, () -> top() instanceof ConversationsActivity && top() != list);
        return (ConversationsActivity) top();
    }

    /** The row of a list showing the text, or null. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            collect(list.getChildAt(i), shown);
            if (shown.contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The application the broker service hosts, as a bound client gets it. */
    public com.valdetec.framework.Application<?> application() {
        return service.get().getBinder().getApplication();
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

    /** Runs the main looper, hands started services their intents, opens started activities and destroys finished ones. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (AndroidTexterBrokerService.class.getName().equals(className(next))) {
                service.withIntent(next).startCommand(0, ++startId);
            } else if (MESSAGING_EVENT.equals(next.getAction())) {
                startMessagingService(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < activities.size(); i++) {
            Activity a = activities.get(i).get();
            Intent started;
            while ((started = shadowOf(a).getNextStartedActivity()) != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
                if (!app.getPackageName().equals(packageOf(started))) {
                    outside.add(started);
                } else {
                    Activity caller = top();
                    Activity opened = open(started);
                    if (forResult.requestCode >= 0 && opened != caller) {
                        resultTo.put(opened, new ResultTo(caller, started));
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        destroyFinished();
    }

    /**
     * An activity of a singleTask or singleInstance launch mode, or one on top started again with
     * FLAG_ACTIVITY_SINGLE_TOP (or singleTop mode), gets the intent through onNewIntent instead of a new instance.
     */
    private ActivityController<? extends Activity> reuse(Intent intent) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(componentOf(intent), 0);
            boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i).get();
                if (a.getClass().getName().equals(info.name) && !a.isFinishing() && !a.isDestroyed() && (singleTask || (singleTop && a == top()))) {
                    // As on a device, it gets the intent once started again (or paused, on top) and then resumes.
                    return activities.get(i).restart().newIntent(intent).resume();
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An activity that finished is paused, stopped and destroyed; when it was on top, the one beneath starts
     * again and resumes. One started for a result hands its result to the one that started it before that resumes.
     */
    private void destroyFinished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity child = c.get();
            if (!child.isFinishing() || child.isDestroyed()) {
                continue;
            }
            ActivityController<? extends Activity> beneath = null;
            if (child.isResumed()) {
                c.pause();
                Activity next = top();
                beneath = activities.stream().filter(b -> b.get() == next).findFirst().orElse(null);
            }
            if (beneath != null) {
                beneath.restart();
            }
            ResultTo to = resultTo.remove(child);
            if (to != null && !to.caller.isDestroyed()) {
                shadowOf(to.caller).receiveResult(to.request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            if (beneath != null) {
                beneath.resume();
            }
            settle();
            c.stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private record ResultTo(Activity caller, Intent request) {
    }

    /** Firebase delivers a data push from the backend to the app's messaging service, as a MESSAGING_EVENT. */
    public void deliverPush(Map<String, String> data) {
        Intent push = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(push, 0);
        assertNotNull("no messaging service", service);
        push.setClassName(app, service.serviceInfo.name);
        data.forEach(push::putExtra);
        app.startService(push);
        idle();
    }

    /** The app's messaging service is created for a Firebase event and handed it. */
    private void startMessagingService(Intent event) {
        try {
            Class<? extends Service> cls = Class.forName(className(event)).asSubclass(Service.class);
            Robolectric.buildService(cls, event).create().startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
        try {
            waitFor("the app's threads to finish", TestHost::appThreadsIdle);
            activities.forEach(TestHost::destroy);
            service.destroy();
            waitFor("the app's threads to finish", TestHost::appThreadsIdle);
        } finally {
            server.stop();
            endProcess();
        }
    }

    /** As on a device, where a finished screen goes later, the app's threads end their work and the main looper runs what they posted. */
    private static void settle() {
        long end = System.currentTimeMillis() + 20_000;
        while (!appThreadsIdle() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No other thread runs the app's code but to wait for work, so nothing of this test reaches the next one. */
    private static boolean appThreadsIdle() {
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && t.getKey().getState() != Thread.State.WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.valdetec.") || f.getClassName().startsWith("valdetec.")));
    }

    /** Clears the app's in-memory singletons, as a new process would start without them. */
    public static void endProcess() {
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
            Field state = Class.forName("com.valdetec.texter.components.account.AccountComponent").getDeclaredField("authenticationState");
            state.setAccessible(true);
            state.setInt(null, 0);
            com.valdetec.webclient2.main.RetryAndAuthenticationInterceptor.setUnathorized(false);
            clear("com.valdetec.texter.activities.main.v2.helper.SplitIOHelper", "INSTANCE");
            Class.forName("com.valdetec.texter.activities.main.v2.helper.SplitIOHelper").getField("isSDKReady").setBoolean(null, false);
            clear("com.valdetec.texter.components.faceecosystem.FaceEcosystemNameLoaderFactory",
                    "faceEcoNameResourceLoader", "faceEcosystemCachedResourceLoader", "faceEcoNameCache", "faceEcoNameDiskCache");
            clear("com.valdetec.texter.activities.main.v2.loader.GlideLoader", "glideLoader");
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // roots under this run's files dir
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
            TranslationController.Companion.databaseWasRecreated();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FirebaseApp.clearInstancesForTest();
    }

    /** Sets the class's static fields to null. */
    private static void clear(String className, String... fields) throws ReflectiveOperationException {
        for (String f : fields) {
            Field field = Class.forName(className).getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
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
