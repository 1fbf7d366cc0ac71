package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for what Android itself does for the app: the Application comes from the manifest (Robolectric
 * creates it); this class starts the entry component, starts what the app starts in turn, runs the main
 * looper and reads what the user would see. The start command (Start) and the tests go through it.
 */
public final class Host {
    private static final List<Activity> ACTIVITIES = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> CONTROLLERS = new ArrayList<>();
    private static final List<Service> SERVICES = new ArrayList<>();
    private static Application systemReadyFor;
    private static NearbyService nearby;
    private static DataBusService dataBus;
    private static HnSyncDaemon hnsync;
    private static IBinder binder;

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
        // The app's binds to its own services reach the service itself, as on a phone.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // Permissions the manifest asks for are granted, as at install.
            String[] asked = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (asked != null) {
                shadowOf(app()).grantPermissions(asked);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
    }

    /** The Samba daemon behind the system service "hnsync": what the app pushed, and computers that log in. */
    public static HnSyncDaemon hnsync() {
        system();
        return hnsync;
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

    /** Seeds the platform's system-property table, as the device's build would. */
    public static void prop(String key, String value) {
        SystemPropertiesEx.set(key, value);
        ShadowSystemProperties.override(key, value);
    }

    public static Activity startActivity(Intent intent) {
        system();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(componentClass(intent, Activity.class), intent);
        Activity activity = controller.setup().get();
        ACTIVITIES.add(activity);
        CONTROLLERS.add(controller);
        return activity;
    }

    public static Service startService(Intent intent) {
        system();
        Service service = Robolectric.buildService(componentClass(intent, Service.class), intent).create().get();
        SERVICES.add(service);
        service.onStartCommand(intent, 0, SERVICES.size());
        return service;
    }

    public static Service bindService(Intent intent) {
        system();
        Service service = Robolectric.buildService(componentClass(intent, Service.class), intent).create().get();
        SERVICES.add(service);
        binder = service.onBind(intent);
        return service;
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
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            letThreadsRun(step / 10);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The app's worker threads get to finish what they were handed, as on a phone.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(CONTROLLERS)) {
                // A finished activity is taken down, as the system does, and its windows with it.
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (own(next)) {
                    startActivity(next);
                }
            }
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                if (own(next) && !boundItself(next)) {
                    startService(next);
                } else if (TalroRelService.START.filterEquals(next)) {
                    TalroRelService.start(app(), next);
                }
            }
        }
    }

    /**
     * The app's own threads (executors) get their share of the time that passes, as on a phone: up to a
     * tenth of it in real time, less once none of them is running.
     */
    private static void letThreadsRun(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                thread != Thread.currentThread() && !thread.isDaemon() && thread.getState() == Thread.State.RUNNABLE)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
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

    /** Clicks the shown view whose text is the given one, in a dialog first, then in the top activity. */
    public static boolean click(String text) {
        for (View root : roots()) {
            View view = find(root, text, true) != null ? find(root, text, true) : find(root, text, false);
            if (view != null) {
                // A tap on a text that takes no clicks goes to the row that holds it, as on the screen.
                while (!view.isClickable() && view.getParent() instanceof View && view != root) {
                    view = (View) view.getParent();
                }
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** What the user sees: the visible texts of the shown dialogs, the top activity, toasts and notifications. */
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
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            lines.add("toast: " + texts(toast.getView()));
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            lines.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + (notification.contentView == null
                    ? "" : " | " + texts(notification.contentView.apply(app(), new android.widget.FrameLayout(app())))));
        }
        return lines;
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
    private static boolean boundItself(Intent intent) {
        Object bound = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        Object record = ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(bound, "records"))
                .get(intent.getComponent());
        java.util.Map<?, ?> binders = record == null ? null
                : org.robolectric.util.ReflectionHelpers.getField(record, "binders");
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
        return roots;
    }

    /** The first shown view with the text, or a switch named so (its description); a clickable one if asked. */
    private static View find(View view, String text, boolean clickable) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || view instanceof CompoundButton
                && text.equals(String.valueOf(view.getContentDescription()))) && (!clickable || view.isClickable())) {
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
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), lines);
            }
        }
    }
}
