package com.talrorex.mobile;

import unnamed.AnalyticsConfig;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class NoxKotlinApplication$AnalyticsConfigurator extends Lambda implements Function1 {

    public static final NoxKotlinApplication$AnalyticsConfigurator INSTANCE = new NoxKotlinApplication$AnalyticsConfigurator();


    public final void configure(AnalyticsConfig $this$Analytics) {
        $this$Analytics.setTracking(true);
        $this$Analytics.setLevel(3);
        $this$Analytics.setInterval(10);
    }


    public NoxKotlinApplication$AnalyticsConfigurator() {
        super(1);
    }


    @Override
    public Object invoke(Object config) {
        this.configure((AnalyticsConfig) config);
        return Unit.INSTANCE;
    }
}
