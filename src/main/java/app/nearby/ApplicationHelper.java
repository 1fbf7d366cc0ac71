/*
 * Tracks whether this process's activities are in the foreground and passes each switch to
 * SessionManager, reading framework internals through reflection. registerLifecycleCallback gets
 * the Application from ActivityThread and attaches one shared callback per package name. On each
 * start or stop event, the callback counts activities whose mStopped flag is false. It acts only
 * when that count is exactly 1. Any reflective failure gives a count of 0, which blocks both
 * switches.
 */
package app.nearby;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 应用助手工具类，提供应用生命周期监控和工具方法
 */
public class ApplicationHelper {

    // 注册的包名集合
    private static Set<String> registeredPackages = new HashSet<>();

    // 生命周期回调
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // The created, resumed, paused, save-state and destroyed hooks do nothing; only start and
        // stop change the foreground state.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // 活动创建时的处理（当前为空实现）
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A count of 1 means the first activity has become visible. With two activities
            // already started the event is ignored, and a failed count of 0 never triggers a
            // switch.
            if (getStartedActivityCount() == 1) {
                // 第一个活动启动，切换到前台
                String packageName = activity.getPackageName();
                Log.i("ApplicationHelper", "onActivityStarted: switch to foreground " + packageName);
                // Only the flag and the package name are passed on; onActivityStopped sends false
                // with the same name, so the two calls pair up per package.
                SessionManager.getInstance().applyToSessionsByName(true, packageName);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // 活动恢复时的处理（当前为空实现）
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // 活动暂停时的处理（当前为空实现）
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // This uses the same threshold of 1 as the start path, so the background switch fires
            // only when the count, taken while this stop event is dispatched, finds exactly one
            // activity not stopped.
            if (getStartedActivityCount() == 1) {
                // 最后一个活动停止，切换到后台
                String packageName = activity.getPackageName();
                Log.i("ApplicationHelper", "onActivityStopped: switch to background " + packageName);
                SessionManager.getInstance().applyToSessionsByName(false, packageName);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // 保存实例状态时的处理（当前为空实现）
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // 活动销毁时的处理（当前为空实现）
        }
    };

    /**
     * 通过反射获取当前未停止的活动数量
     *
     * @return 未停止的活动数量
     */
    private static int getStartedActivityCount() {
        // Each reflective step can throw; every listed failure lands in the catch below and the
        // method falls through to return 0.
        try {
            // 获取ActivityThread类
            Class atClass = Class.forName("android.app.ActivityThread");
            // 获取currentActivityThread方法
            Method method = atClass.getMethod("currentActivityThread");
            // 调用方法获取当前ActivityThread实例
            Object currentActivityThread = method.invoke(null);
            // 获取mActivities字段
            Field mActivitiesField = atClass.getDeclaredField("mActivities");
            // getDeclaredField finds non-public fields, but get can only read such a field after
            // setAccessible is called.
            mActivitiesField.setAccessible(true);
            // 获取活动列表
            Object mActivities = mActivitiesField.get(currentActivityThread);
            // Only a Map is accepted because the counter walks its values; any other type is
            // logged and the method returns 0.
            if (mActivities instanceof Map) {
                return countStartedActivities((Map) mActivities);
            } else {
                Log.e("ApplicationHelper", "get current thread error: not Map");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | NoSuchFieldException e) {
            Log.e("ApplicationHelper", "get current application error: " + e.getMessage());
        }
        // A result of 0 looks the same as a process with no started activities; the callbacks
        // treat both as no switch.
        return 0;
    }

    /**
     * 统计活动映射中未停止的活动数量
     *
     * @param mActivities 活动映射
     * @return 未停止的活动数量
     */
    private static int countStartedActivities(Map<Object, Object> mActivities) {
        // Example: three records whose activities have mStopped false, false and true give a count
        // of 2.
        int count = 0;
        try {
            // Keys are ignored; only each value, the per-activity record object, is inspected.
            Iterator<Map.Entry<Object, Object>> iterator = mActivities.entrySet().iterator();
            while (iterator.hasNext()) {
                Object activityRecord = iterator.next().getValue();
                Class activityRecordClass = activityRecord.getClass();
                // The field is looked up on the record's runtime class only, so if it is not
                // declared there, NoSuchFieldException ends the loop.
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Object activityObj = activityField.get(activityRecord);
                // A null or non-Activity value aborts the whole count with 0 rather than skipping
                // that one record.
                if (activityObj instanceof Activity) {
                    Activity activity = (Activity) activityObj;
                    // The lookup uses Activity.class because getDeclaredField does not search
                    // superclasses, so asking the runtime subclass would miss a field declared on
                    // Activity.
                    Field mStoppedField = Activity.class.getDeclaredField("mStopped");
                    mStoppedField.setAccessible(true);
                    Object mStopped = mStoppedField.get(activity);
                    // Field.get boxes a primitive boolean into Boolean; any other type aborts the
                    // count with 0.
                    if (mStopped instanceof Boolean) {
                        if (!(Boolean) mStopped) {
                            count++;
                        }
                    } else {
                        Log.e("ApplicationHelper", "get boolean error: not Boolean");
                        return 0;
                    }
                } else {
                    Log.e("ApplicationHelper", "get activity error: not Activity");
                    return 0;
                }
            }
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // Unlike the type checks above, an exception here returns the count gathered so far
            // rather than 0.
            Log.e("ApplicationHelper", "get current application error: " + e.getMessage());
        }
        return count;
    }

    /**
     * 通过反射获取当前应用实例
     *
     * @return 当前应用实例，如果获取失败则返回null
     */
    public static Application getCurrentApplication() {
        // currentActivityThread is static, so it is invoked with a null receiver; getApplication
        // is then called on the instance it returns.
        try {
            // 获取ActivityThread类
            Class atClass = Class.forName("android.app.ActivityThread");
            // 获取currentActivityThread方法
            Method currentActivityThreadMethod = atClass.getMethod("currentActivityThread");
            // 调用方法获取当前ActivityThread实例
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            // 获取getApplication方法
            Method getApplicationMethod = atClass.getMethod("getApplication");
            // 调用方法获取当前应用实例
            Object application = getApplicationMethod.invoke(currentActivityThread);
            // A null result or any non-Application object falls through to return null.
            if (application instanceof Application) {
                return (Application) application;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            Log.e("ApplicationHelper", "get current application error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 注册应用生命周期回调
     */
    public static synchronized void registerLifecycleCallback() {
        // On failure nothing is registered and nothing is recorded, so a later call starts over.
        Application application = getCurrentApplication();
        if (application == null) {
            Log.e("ApplicationHelper", "registerActivityLifecycleCallback: getCurrentApplication failed");
            return;
        }

        String packageName = application.getPackageName();
        // The method is synchronized, so this check and the add below cannot interleave between
        // threads; the set is touched only in this method.
        if (registeredPackages.contains(packageName)) {
            // 已注册过，跳过
            return;
        }

        // 注册生命周期回调
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // The package is recorded only after registration, so a repeat call for the same package
        // adds no second copy of the shared callback.
        registeredPackages.add(packageName);
    }
}
