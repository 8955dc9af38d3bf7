/*
 * Hands the shared SessionTracker to androidx.startup when the app starts and attaches it to the
 * Application; it needs no other initializer to run first.
 */
package com.pridalor.capacitor;

import android.app.Application;
import android.content.Context;

import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

public final class LifecycleInitializer implements Initializer<SessionTracker> {
    @Override
    public SessionTracker create(Context context) {
        SessionTracker tracker = SessionTracker.getInstance();
        // The tracker is only attached when the application context is an Application; otherwise
        // it is returned unattached.
        if (context.getApplicationContext() instanceof Application) {
            tracker.attach((Application) context.getApplicationContext());
        }
        return tracker;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
