package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.os.IBinder;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.elnedor.hnsync.DeviceInfo;
import com.hihonor.android.elnedor.hnsync.HnSyncDaemon;
import com.hihonor.android.elnedor.hnsync.IHnSyncService;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.iconnect.DeviceManagerService;
import com.hihonor.nearby.NearbyService;
import com.hihonor.print.manager.HwPrintManagerService;
import com.hihonor.systemserver.foldscreen.uinifiedtips.ExtScreenNotSupportService;
import com.hihonor.systemserver.talrorel.TalroRelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for what Android itself does for the app: the Application comes from the manifest (Robolectric
 * creates it); this class starts the entry component, starts what the app starts in turn, runs the main
 * looper and reads what the user would see. The start command (Start) and the tests go through it.
 */
public final class Host {
    private static final String CAPSULE = "smart_island_capsule_data"; // the status bar's capsule, as the notification carries it
    private static final ComponentName CHOOSER = new ComponentName("com.hihonor.android.internal.app", "com.hihonor.android.internal.app.ChooserActivity");
    private static final List<Activity> ACTIVITIES = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> CONTROLLERS = new ArrayList<>();
    private static final List<Service> SERVICES = new ArrayList<>();
    private static final List<Intent> OUTSIDE = new ArrayList<>();
    private static Application systemReadyFor;
    private static boolean preloaded;
    private static NearbyService nearby;
    private static DataBusService dataBus;
    private static HnSyncDaemon hnsync;
    private static MediaProvider media;
    /** When each alarm the app set goes off on the looper's clock; a wall-clock alarm counts from when it was set. */
    private static final java.util.Map<ShadowAlarmManager.ScheduledAlarm, Long> ALARMS = new java.util.IdentityHashMap<>();
    private static final Map<String, DeviceInfo> PC_SESSIONS = new HashMap<>();
    private static final Map<String, String[]> PC_LOGINS = new HashMap<>();
    private static IBinder binder;
    /** The longest the host waits, on a step, for the app's threads to finish what they were handed. */
    private static final long SETTLE_MS = 2000;
    /** A running thread that used no processor time for this long waits in the system (it is not at work). */
    private static final long LATELY_MS = 1000;
    /** Each of the app's threads: the processor time it had used at the host's last look, and since when (real time). */
    private static final Map<Long, long[]> CPU = new HashMap<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Hands the app the stand-in system services that it binds to or looks up, once for each Application.
     * Every start calls it; a test that reaches the program through a plain call calls it first.
     */
    public static void system() {
        if (systemReadyFor == app()) {
            return;
        }
        systemReadyFor = app();
        OUTSIDE.clear();
        GLSurface.end(); // a new Application is a new process: the GL threads of the last one are gone
        try {
            // Permissions the manifest asks for are granted, as at install.
            String[] asked = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (asked != null) {
                shadowOf(app()).grantPermissions(asked);
            }
            // The system's share chooser opens for ACTION_CHOOSER.
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(CHOOSER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(CHOOSER, new android.content.IntentFilter(Intent.ACTION_CHOOSER));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The app's own services bind for real, as on the phone: created once, onBind's binder handed over.
        System.setProperty("robolectric.bindRealServices", "true");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A new Application is a new process: the file provider forgets the folders of the last one.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(CollectCenter.COMPONENT), CollectCenter.COMPONENT, new CollectCenter());
        nearby = new NearbyService(app());
        nearby.binders().forEach((intent, binder) -> shadowOf(app())
                .setComponentNameAndServiceForBindServiceForIntent(intent, NearbyService.COMPONENT, binder));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DeviceManagerService.ACTION).setPackage(DeviceManagerService.PACKAGE),
                new ComponentName(DeviceManagerService.PACKAGE, DeviceManagerService.class.getName()),
                new DeviceManagerService());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(HwPrintManagerService.ACTION)
                .setComponent(HwPrintManagerService.COMPONENT), HwPrintManagerService.COMPONENT, new HwPrintManagerService());
        if (dataBus == null) {
            dataBus = new DataBusService(); // one bus per process: the app keeps the first it finds
        }
        ShadowServiceManager.addBinderService(DataBusService.NAME, DataBusService.INTERFACE, dataBus);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                TalroRelService.INTENT, TalroRelService.COMPONENT, new TalroRelService());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(ExtScreenNotSupportService.INTENT,
                ExtScreenNotSupportService.COMPONENT, new ExtScreenNotSupportService());
        ShadowServiceManager.addBinderService("hnsync", IHnSyncService.class, hnsync = new HnSyncDaemon());
        PC_SESSIONS.clear();
        PC_LOGINS.clear();
        ShadowAlarmManager.setAutoSchedule(true); // alarms go off when their time comes
        // The screen's frames come at their times as the clock goes, as on a phone; a frame asked for does not move the clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaProvider.AUTHORITY).get();
        preload();
    }

    /** The media provider: files put on the phone's shared storage get their content URIs here. */
    public static MediaProvider media() {
        system();
        return media;
    }

    /** The Samba daemon behind the system service "hnsync": what the app pushed, and computers that log in. */
    public static HnSyncDaemon hnsync() {
        system();
        return hnsync;
    }

    /** The phone joins the WLAN of that name, secured or open, as the system's Wi-Fi does. */
    public static void wifi(String ssid, boolean open) {
        system();
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(open ? WifiConfiguration.KeyMgmt.NONE : WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setNetworkId(wifi.addNetwork(config));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * A computer on the WLAN at that address: "login,IP[,USER,PASSWORD]" logs in with the given login, else with
     * the one it saved at its last login, else with the one the phone shows (the daemon's); "logout,IP" logs out.
     * Answers whether the daemon let it in (or out).
     */
    public static boolean pc(String spec) {
        String[] p = spec.split(",");
        if (p[0].equals("logout")) {
            DeviceInfo session = PC_SESSIONS.remove(p[1]);
            if (session != null) {
                hnsync().logout(session);
            }
            return session != null;
        }
        String[] login = p.length >= 4 ? new String[] {p[2], p[3]} : PC_LOGINS.get(p[1]);
        if (login == null) {
            login = new String[] {hnsync().getUserName(), hnsync().getPassword()};
        }
        String mac = String.format("02:00:00:00:%02x:%02x", p[1].hashCode() >> 8 & 0xff, p[1].hashCode() & 0xff);
        DeviceInfo session = hnsync().login(mac, p[1], String.valueOf(login[0]), String.valueOf(login[1]));
        if (session != null) {
            PC_SESSIONS.put(p[1], session);
            PC_LOGINS.put(p[1], login);
        }
        return session != null;
    }

    /** Types the text into the field that has the focus on the top screen, in place of what it held. */
    public static boolean type(String text) {
        EditText focus = top() == null ? null : focused(top().getWindow().getDecorView());
        if (focus == null) {
            return false;
        }
        focus.setText(text);
        frame();
        return true;
    }

    private static EditText focused(View view) {
        if (view instanceof EditText && view.isFocused()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = focused(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearby service the app binds: its peers and their offers are given here. */
    public static NearbyService nearby() {
        system();
        return nearby;
    }

    /** The data bus the app's sessions run over. */
    public static DataBusService dataBus() {
        system();
        return dataBus;
    }

    /** Locks or unlocks the screen (the keyguard), as the user or the system does. */
    public static void locked(boolean locked) {
        shadowOf(app().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(locked);
    }

    /**
     * The control center sends a command to the file-circulation business: "OP,LOCAL_UDID,LOCAL_TYPE,
     * REMOTE_UDID,REMOTE_TYPE[,PKG,ACTIVITY]" (the app in front). True where the business took it.
     */
    public static boolean dcc(String command) {
        String[] c = command.split(",");
        return com.hihonor.controlcenter_aar.DccAarApi.call(new com.hihonor.controlcenter_aar.bean.CallBusinessCmd(
                System.currentTimeMillis(), Integer.parseInt(c[0]), "DccFileCirculation", c[1], c[2], c[3], c[4],
                c.length > 6 ? new com.hihonor.controlcenter_aar.bean.ApplicationInfo(c[5], c[6]) : null));
    }

    /** Another app is installed on the phone, e.g. the print assistant. */
    public static void installed(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Seeds the platform's system-property table, as the device's build would. */
    public static void prop(String key, String value) {
        SystemPropertiesEx.set(key, value);
        ShadowSystemProperties.override(key, value);
    }

    /** Installs a package of the device (if not there yet) with an entry of its meta-data, as its manifest would have. */
    public static void packageMeta(String pkg, String key, String value) {
        PackageManager pm = app().getPackageManager();
        android.content.pm.PackageInfo info;
        try {
            info = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            info = new android.content.pm.PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
        }
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new android.os.Bundle();
        }
        info.applicationInfo.metaData.putString(key, value);
        shadowOf(pm).installPackage(info);
    }

    public static Activity startActivity(Intent intent) {
        system();
        // The screen beneath is paused and loses the focus, as on a phone; it is stopped once the new one covers
        // it, that is unless the new one is translucent or floats (a dialog).
        Activity beneath = top();
        ActivityController<? extends Activity> under = beneath == null || !beneath.isResumed() ? null
                : CONTROLLERS.get(ACTIVITIES.indexOf(beneath)).pause().windowFocusChanged(false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(componentClass(intent, Activity.class), intent);
        Activity activity = controller.setup().get();
        ACTIVITIES.add(activity);
        CONTROLLERS.add(controller);
        android.content.res.TypedArray theme = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        if (under != null && !activity.isFinishing() && !theme.getBoolean(0, false) && !theme.getBoolean(1, false)) {
            under.stop();
        }
        theme.recycle();
        ActivityManagerEx.switchTo(activity.getComponentName(), true); // the top changed: the activity manager tells its notifiers
        return activity;
    }

    public static Service startService(Intent intent) {
        system();
        // A service that runs (started, or bound by the app) gets the new start, as on a phone; else it is created.
        Service service = running(intent.getComponent());
        if (service == null) {
            service = Robolectric.buildService(componentClass(intent, Service.class), intent).create().get();
            SERVICES.add(service);
        }
        service.onStartCommand(intent, 0, SERVICES.size());
        return service;
    }

    private static Service running(ComponentName component) {
        for (Service service : SERVICES) {
            if (service.getApplication() == app() && service.getClass().getName().equals(component.getClassName())
                    && !shadowOf(service).isStoppedBySelf()) {
                return service;
            }
        }
        Object record = boundRecord(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    /** Robolectric's record of the app's own service that the app bound for real, or null. */
    private static Object boundRecord(ComponentName component) {
        Object real = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        return ((java.util.Map<?, ?>) ReflectionHelpers.getField(real, "records")).get(component);
    }

    public static Service bindService(Intent intent) {
        system();
        Service service = Robolectric.buildService(componentClass(intent, Service.class), intent).create().get();
        SERVICES.add(service);
        binder = service.onBind(intent);
        return service;
    }

    /** The services started or bound so far, the latest last. */
    public static List<Service> services() {
        return SERVICES;
    }

    /**
     * Loads and initializes, once in a process, the framework classes that the app's runs initialize (the list
     * preloaded-classes), as a phone's zygote has before an app starts, and draws a window once, as a phone's
     * framework code is compiled ahead and runs at speed on an app's first screen. Here each class is instrumented
     * as it is loaded, and each path of the framework is linked and compiled as it first runs, which takes the
     * host seconds: on a screen's first start that time would pass on the real clock, that the one-touch screens'
     * timers run on, before the screen shows.
     */
    private static void preload() {
        if (preloaded) {
            return;
        }
        preloaded = true;
        try (java.io.BufferedReader list = new java.io.BufferedReader(new java.io.InputStreamReader(
                Host.class.getResourceAsStream("preloaded-classes"), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String name = list.readLine(); name != null; name = list.readLine()) {
                try {
                    Class.forName(name, true, Host.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    // not in this SDK, or it cannot be initialized here: the app does not meet it either
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        android.widget.LinearLayout window = new android.widget.LinearLayout(app());
        TextView text = new TextView(app());
        text.setText("preload");
        window.addView(text);
        window.addView(new android.widget.Toolbar(app()));
        android.view.WindowManager windows = app().getSystemService(android.view.WindowManager.class);
        windows.addView(window, new android.view.WindowManager.LayoutParams(
                android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        window.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 320, 470);
        window.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 470,
                android.graphics.Bitmap.Config.ARGB_8888)));
        windows.removeViewImmediate(window);
    }

    /** The binder that the service bound last by bindService returned. */
    public static IBinder binder() {
        return binder;
    }

    /**
     * Runs the main looper for the given time, and starts the activities and services that the app starts
     * of its own components, as the system would.
     */
    public static void run(long millis) {
        long step = Math.min(100, Math.max(1, millis / 10));
        long origin = pass(System.currentTimeMillis(), 0); // what the app's threads were handed runs first
        for (long done = 0; done < millis;) {
            fireAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            done += step;
            origin = pass(origin, done);
            boolean takenDown = false;
            for (ActivityController<? extends Activity> controller : new ArrayList<>(CONTROLLERS)) {
                // A finished activity is taken down, as the system does, and its windows with it.
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    (controller.get().isResumed() ? controller.pause() : controller).stop().destroy();
                    takenDown = true;
                    ActivityManagerEx.switchTo(top() == null ? null : top().getComponentName(), true);
                }
            }
            Activity back = takenDown ? top() : null;
            if (back != null && !back.isResumed()) {
                // The one beneath comes back: restarted (onRestart, onStart) where it was stopped, resumed, focused.
                ActivityController<? extends Activity> controller = CONTROLLERS.get(ACTIVITIES.indexOf(back));
                (ReflectionHelpers.<Boolean>getField(back, "mStopped") ? controller.restart() : controller)
                        .resume().windowFocusChanged(true);
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (!own(next)) {
                    OUTSIDE.add(next);
                    android.util.Log.i("Host", "opens another app: " + describe(next));
                    ActivityManagerEx.switchTo(next.getComponent(), false); // in front, though the host does not show it
                } else if (!newIntent(next)) {
                    startActivity(next);
                }
            }
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                if (own(next) && !boundReally(next)) {
                    startService(next);
                } else if (TalroRelService.START.filterEquals(next)) {
                    TalroRelService.start(app(), next);
                }
            }
            origin = pass(origin, done); // what was just started runs before the time moves on
        }
    }

    /** The activities the app asked the system to open in other apps, in order. */
    public static List<Intent> outside() {
        return OUTSIDE;
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        android.os.Bundle extras = intent.getExtras();
        for (String key : extras == null ? new java.util.TreeSet<String>() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
        }
        return text.toString();
    }

    /** A single-task activity that is still running gets the intent through onNewIntent instead of a second instance. */
    private static boolean newIntent(Intent intent) {
        for (ActivityController<? extends Activity> controller : CONTROLLERS) {
            Activity activity = controller.get();
            if (activity.getClass().getName().equals(intent.getComponent().getClassName()) && !activity.isFinishing()
                    && !activity.isDestroyed() && activity.getPackageManager().resolveActivity(intent, 0) != null
                    && activity.getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode
                    >= android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                controller.newIntent(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * The app's own threads (its worker loopers, executors and pools) finish what they were handed before the
     * looper's time moves on, as on a phone, where they run beside the main thread. A thread that waits (for
     * another thread, or for the clock) is not waited for, and the wait ends after SETTLE_MS at the latest, so
     * that a thread that never rests does not hold the main thread and its clock.
     * While one of the app's threads waits on the real clock for a task it set for later (a scheduled executor's
     * or a timer's), the looper's clock and the real one go as one, as on a phone: the app's threads run beside
     * the looper without holding it, a step lasts its time on the real clock, and where the real clock ran ahead
     * (a long step of the main thread), the next steps do not wait until the looper's has caught up.
     *
     * @param origin the real time at which the looper's clock read the run's start
     * @param done how far the looper's clock is into the run
     * @return origin, or where the looper's clock alone counts, the real time now less done
     */
    private static long pass(long origin, long done) {
        if (onRealClock()) {
            try {
                Thread.sleep(Math.max(0, origin + done - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return origin;
        }
        long end = System.currentTimeMillis() + SETTLE_MS;
        for (int quiet = busy() ? 0 : 1; quiet < 2 && System.currentTimeMillis() < end; quiet = busy() ? 0 : quiet + 1) {
            try {
                Thread.sleep(1); // a thread just handed work shows as waiting until it wakes: rest is seen twice
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return System.currentTimeMillis() - done;
    }

    /**
     * Whether one of the app's threads is at work: it runs and has used the processor lately (one that waits in
     * the system, for a file to change say, shows as running but uses none), or it is a worker looper with a
     * message due that it has yet to take.
     */
    private static boolean busy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getQueue().isPolling() && due(looper.getQueue())) {
                return true;
            }
        }
        long now = System.nanoTime();
        boolean busy = false;
        for (Thread thread : appThreads()) {
            long used = java.lang.management.ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
            long[] seen = CPU.get(thread.getId());
            if (seen == null || seen[0] != used) {
                CPU.put(thread.getId(), seen = new long[] {used, now});
            }
            busy |= thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE
                    && now - seen[1] < Duration.ofMillis(LATELY_MS).toNanos();
        }
        return busy;
    }

    /**
     * Whether one of the app's threads waits on the real clock for a task it set for later (a scheduled executor's
     * or a timer's).
     */
    private static boolean onRealClock() {
        for (Thread thread : appThreads()) {
            for (StackTraceElement frame : thread.getState() == Thread.State.TIMED_WAITING ? thread.getStackTrace()
                    : new StackTraceElement[0]) {
                if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")
                        || frame.getClassName().equals("java.util.TimerThread")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app's threads: those of the host's own thread group, which the app's threads are started in. */
    private static Thread[] appThreads() {
        ThreadGroup app = Thread.currentThread().getThreadGroup();
        Thread[] threads = new Thread[app.activeCount() * 2 + 1];
        return java.util.Arrays.copyOf(threads, app.enumerate(threads));
    }

    /** Whether the queue holds a message due now that its looper may take (one behind a sync barrier waits for it). */
    private static boolean due(android.os.MessageQueue queue) {
        synchronized (queue) {
            android.os.Message message = ReflectionHelpers.getField(queue, "mMessages");
            boolean barrier = message != null && message.getTarget() == null;
            while (message != null && (message.getTarget() == null || barrier && !message.isAsynchronous())) {
                message = ReflectionHelpers.getField(message, "next");
            }
            return message != null && message.getWhen() <= android.os.SystemClock.uptimeMillis();
        }
    }

    /**
     * The alarms that the app set on the phone's wall clock (the app's own code reads the real one here) go off
     * when the looper's clock reaches them, counted from when the host first sees them, as the alarm service fires them.
     */
    private static void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(android.app.AlarmManager.class));
        long now = android.os.SystemClock.elapsedRealtime();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.type == android.app.AlarmManager.RTC || alarm.type == android.app.AlarmManager.RTC_WAKEUP;
            if (!wall || alarm.triggerAtTime < System.currentTimeMillis() - 86_400_000L) {
                continue; // set on the host's clock (elapsed time, or a wall clock the host keeps): the auto-schedule fires it
            }
            ALARMS.putIfAbsent(alarm, now + alarm.triggerAtTime - System.currentTimeMillis());
            if (ALARMS.get(alarm) <= now) {
                ALARMS.remove(alarm);
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The top activity still running, or null. */
    public static Activity top() {
        for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
            Activity activity = ACTIVITIES.get(i);
            if (activity.getApplication() == app() && !activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Clicks the shown view whose text is the given one, in a dialog first, then in the top activity; else taps
     * the notification action with that title, or the notification with that title.
     */
    public static boolean click(String text) {
        for (View root : roots()) {
            View view = find(root, text, true) != null ? find(root, text, true)
                    : find(root, text, false) != null ? find(root, text, false) : scrollTo(root, text);
            if (view != null && !view.isEnabled()) {
                return false; // a greyed-out control does not answer a tap
            }
            if (view != null) {
                view.requestFocus(); // a tap focuses what can take the focus, as a text field
                ClickableSpan span = view instanceof TextView ? span((TextView) view, text) : null;
                // A tap on a text that is not clickable goes to the clickable view it lies in, as on a phone.
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                    target = (View) target.getParent();
                }
                if (span != null) {
                    span.onClick(view); // a link inside a text
                } else if (!view.hasOnClickListeners() && root.getTag() instanceof Notification) {
                    send(((Notification) root.getTag()).contentIntent); // a tap on a notification's card
                } else if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                    // A tap on a row of a list is the list's item click.
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    (target.isClickable() ? target : view).performClick();
                }
                frame();
                return true;
            }
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            PendingIntent tap = text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    ? notification.contentIntent : null;
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                tap = text.contentEquals(action.title) ? action.actionIntent : tap;
            }
            if (tap != null) {
                if (!send(tap)) {
                    return false;
                }
                frame();
                return true;
            }
        }
        return false;
    }

    /** What the user's input led to comes with the next frame of the screen, as on a phone. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
    }

    /** Presses a key (KeyEvent.KEYCODE_...) on the top activity, as the user does, e.g. Back. */
    public static void key(int keyCode) {
        Activity top = top();
        if (top != null) {
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
            frame();
        }
    }

    /**
     * What the user sees: the visible texts of the shown dialogs, the top activity, floating windows, toasts
     * and notifications.
     */
    public static List<String> screen() {
        List<String> lines = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shown(dialog)) {
                lines.add("dialog:");
                texts(dialog.getWindow().getDecorView(), lines);
            }
        }
        Activity top = top();
        lines.add("activity: " + (top == null ? "none" : top.getClass().getName()));
        if (top != null) {
            texts(top.getWindow().getDecorView(), lines);
        }
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            // The app's own windows over other apps (the floating window) show as well.
            if (window.isShown() && !window.getClass().getSimpleName().equals("DecorView")) {
                lines.add("window: " + texts(window));
            }
        }
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            lines.add("toast: " + (toast.getView() == null ? ReflectionHelpers.getField(shadowOf(toast), "text") : texts(toast.getView())));
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            lines.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notification.extras.containsKey(CAPSULE) ? " | capsule " + notification.extras.getString(CAPSULE) : ""));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                lines.add("  [" + action.title + "]");
            }
            texts(card(notification), lines);
        }
        return lines;
    }

    /** The QR code that the screen shows, read back from the image that shows it; null when none shows. */
    public static String qrCode() {
        for (String line : screen()) {
            if (line.startsWith("  QR code: ")) {
                return line.substring("  QR code: ".length());
            }
        }
        return null;
    }

    /** A notification's own card (custom view) as the status bar shows it; its buttons send their intents. */
    private static View card(Notification notification) {
        if (notification.contentView == null) {
            return null;
        }
        View card = notification.contentView.apply(app(), null, (view, intent, response) -> send(intent));
        card.setTag(notification);
        return card;
    }

    private static boolean send(android.app.PendingIntent intent) {
        try {
            if (intent != null) {
                intent.send();
            }
            return intent != null;
        } catch (android.app.PendingIntent.CanceledException e) {
            return false;
        }
    }

    /**
     * Reads the image as the code alone (an image view's bitmap is the code and its margin): zxing's finder-pattern
     * search, made for a camera's picture, misses about 1 in 150 of the app's codes.
     */
    private static String decodeQr(android.graphics.Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                    bitmap.getWidth(), bitmap.getHeight(), pixels))), java.util.Collections.singletonMap(
                    com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } catch (com.google.zxing.ReaderException e) {
            return null;
        }
    }

    private static ClickableSpan span(TextView view, String text) {
        if (view.getText() instanceof Spanned) {
            Spanned spanned = (Spanned) view.getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                    return span;
                }
            }
        }
        return null;
    }

    /** The app's log lines so far. */
    public static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            lines.add("VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
        }
        return lines;
    }

    /** A dialog is seen while it shows and the activity it belongs to is still there. */
    private static boolean shown(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isDestroyed());
    }

    /** Whether the intent goes to one of the app's own components; an implicit one is resolved first. */
    private static boolean own(Intent intent) {
        if (intent.getComponent() == null) {
            PackageManager pm = app().getPackageManager();
            ResolveInfo info = intent.getAction() == null ? null
                    : pm.resolveActivity(intent, 0) != null ? pm.resolveActivity(intent, 0) : pm.resolveService(intent, 0);
            ComponentInfo target = info == null ? null : info.activityInfo != null ? info.activityInfo : info.serviceInfo;
            if (target != null) {
                intent.setComponent(new ComponentName(target.packageName, target.name));
            }
        }
        return intent.getComponent() != null && app().getPackageName().equals(intent.getComponent().getPackageName());
    }

    /** Whether the app bound its own service with the intent (Robolectric lists binds among the starts too). */
    private static boolean boundReally(Intent intent) {
        Object record = boundRecord(intent.getComponent());
        java.util.Map<?, ?> binders = record == null ? null : ReflectionHelpers.getField(record, "binders");
        // A bind made from another thread is still on its way to the main looper while its binder is missing.
        return binders != null && (binders.isEmpty() || binders.containsKey(new Intent.FilterComparison(intent)));
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> componentClass(Intent intent, Class<T> kind) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no such component: " + intent.getComponent(), e);
        }
    }

    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shown(dialog)) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            View card = card(notification);
            if (card != null) {
                roots.add(card);
            }
        }
        return roots;
    }

    /** Scrolls the lists under the view, as the user would, until a row shows the text; null if none does. */
    private static View scrollTo(View view, String text) {
        if (view instanceof android.widget.ListView && view.getVisibility() == View.VISIBLE) {
            android.widget.ListView list = (android.widget.ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                if (find(list, text, false) != null) {
                    return find(list, text, false);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollTo(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view with the text, or a switch named so (its description); a clickable one if asked. */
    private static View find(View view, String text, boolean clickable) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || span((TextView) view, text) != null
                || view instanceof CompoundButton && text.equals(String.valueOf(view.getContentDescription())))
                && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The progress that a floating window's views show (a ring or bar with getProgress()), e.g. " [progress 40.0]". */
    private static String texts(View view) {
        List<String> lines = new ArrayList<>();
        texts(view, lines);
        return String.join(" ", lines).trim();
    }

    private static void texts(View view, List<String> lines) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton && ((TextView) view).getText().length() == 0) {
            lines.add("  [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] " + view.getContentDescription());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add("  " + ((TextView) view).getText());
        }
        String code = view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                ? decodeQr(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap()) : null;
        if (code != null) {
            lines.add("  QR code: " + code);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), lines);
            }
        } else if (progress(view) > 0) {
            lines.add("  [" + Math.round(progress(view)) + "%]");
        }
    }

    /** What a progress ring or bar shows (its getProgress()), or 0. */
    private static float progress(View view) {
        try {
            Object value = view.getClass().getMethod("getProgress").invoke(view);
            return value instanceof Number ? ((Number) value).floatValue() : 0;
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
