package com.talrorex.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoxApplicationTest {

    @Test
    public void startsAndSetsItsContext() {
        NoxApplication app = ApplicationProvider.getApplicationContext();
        assertSame(app, NoxApplication.getInstance());
        assertSame(app, NoxApplication.Companion.getContext());
        assertSame(app, NoxApplication.Companion.getAppContext());
        assertNotNull(app.getAnalytics());
    }
}
