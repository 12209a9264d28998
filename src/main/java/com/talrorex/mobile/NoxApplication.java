/*
 * Holds the app-wide objects. In onCreate the application stores itself and its context in static
 * fields, then builds the analytics client with a configuration callback and keeps it in an
 * instance field. The static getters and the Companion object both read those static fields, so
 * they return null until onCreate has run. AnalyticsConfigurator is the one-argument function
 * handed to the factory; its invoke casts the argument and passes it to configure.
 */
package com.talrorex.mobile;

import android.app.Application;
import android.content.Context;

import unnamed.Analytics;
import unnamed.AnalyticsConfig;
import unnamed.AnalyticsFactory;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class NoxApplication extends Application {

    public Analytics analytics;


    @Override
    public void onCreate() {
        super.onCreate();

        // These two static fields are what getInstance and getAppContext return.
        instance = this;
        appContext = getApplicationContext();

        Context context = getApplicationContext();
        // AnalyticsConfigurator.INSTANCE is passed as the Function1 callback; when it is invoked,
        // configure applies its settings to the config object.
        Analytics analytics = AnalyticsFactory.create("YOUR_ANALYTICS_WRITE_KEY", context, AnalyticsConfigurator.INSTANCE);
        this.analytics = analytics;

    }

    public static final Context getAppContext() {
        return appContext;
    }

    public static final NoxApplication getInstance() {
        return instance;
    }

    public final Analytics getAnalytics() {
        return analytics;
    }

    public static Context appContext;

    private static NoxApplication instance;

    /**
     * Both getAppContext and getContext on Companion return the same static field.
     */
    public static final NoxApplication.Companion Companion = new Companion(null);

    public static final class Companion {

        public Companion() {
        }

        /**
         * The Companion field initializer calls this overload; it ignores the marker and delegates
         * to the no-argument constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }


        public final Context getAppContext() {
            return NoxApplication.getAppContext();
        }

        public final Context getContext() {
            return NoxApplication.getAppContext();
        }

        public final NoxApplication getInstance() {
            return NoxApplication.getInstance();
        }
    }

    public static final class AnalyticsConfigurator extends Lambda implements Function1 {

        public static final AnalyticsConfigurator INSTANCE = new AnalyticsConfigurator();


        public final void configure(AnalyticsConfig config) {
            config.setTracking(true);
            config.setLevel(3);
            config.setInterval(10);
        }


        public AnalyticsConfigurator() {
            // The arity of 1 matches Function1.
            super(1);
        }


        @Override
        public Object invoke(Object config) {
            // Any argument that is not an AnalyticsConfig fails this cast with ClassCastException;
            // Unit.INSTANCE is returned because the callback yields no value.
            this.configure((AnalyticsConfig) config);
            return Unit.INSTANCE;
        }
    }

}
