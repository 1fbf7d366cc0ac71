package com.hihonor.android.elnedor.common;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have none of their own at hand.
 */
public class ElneDorApplication extends Application {
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = this;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context a() {
        return appContext;
    }
}
