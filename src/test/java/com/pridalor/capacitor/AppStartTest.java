/*
 * Checks that starting the app through androidx.startup attaches the session tracker, so starting
 * an activity opens a session and sends a subscription request. A session focus saved before start
 * is restored only when it was saved less than 30 seconds earlier. The subscription body shows the
 * outcome: "{}" means nothing was carried over, while a restored session reports the saved 4000 as
 * 4 in usage_duration_delta_seconds.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 1: the app's start through androidx.startup, and the session it restores. */
public class AppStartTest extends HostTest {

    @Test
    public void appStartAttachesTrackerThatOpensSessionOnActivityStart() throws Exception {
        configure();
        startApp();
        startActivity();
        assertEquals("{}", take(SUBSCRIPTION).getBody().readUtf8());
    }

    @Test
    public void sessionSavedUnder30SecondsAgoIsRestoredWithItsUsage() throws Exception {
        configure();
        StPrefs.saveSessionFocus(app, true, 4000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        startApp();
        // Pausing and stopping ends the session, so the restored usage is reported in the
        // subscription request.
        startActivity().pause().stop();
        assertEquals(4, body(take(SUBSCRIPTION)).getInt("usage_duration_delta_seconds"));
    }

    @Test
    public void sessionSavedOver30SecondsAgoIsNotRestored() throws Exception {
        configure();
        StPrefs.saveSessionFocus(app, true, 4000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        startApp();
        startActivity();
        assertEquals("{}", take(SUBSCRIPTION).getBody().readUtf8());
    }
}
