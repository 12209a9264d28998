package com.talrorex.mobile;

import android.app.Application;
import android.content.Context;

import unnamed.Analytics;
import unnamed.AnalyticsFactory;
import unnamed.DefaultConstructorMarker;

public final class NoxKotlinApplication extends Application {

    public Analytics analytics;


    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        Context context = getApplicationContext();
        Analytics analytics = AnalyticsFactory.create("YOUR_ANALYTICS_WRITE_KEY", context, NoxKotlinApplication$AnalyticsConfigurator.INSTANCE);
        this.analytics = analytics;

    }

    public static final Context getAppContext() {
        return appContext;
    }

    public final Analytics getAnalytics() {
        return analytics;
    }

    public static Context appContext;

    public static final NoxKotlinApplication.Companion Companion = new Companion(null);

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }


        public final Context getAppContext() {
            return NoxKotlinApplication.getAppContext();
        }
    }


}
