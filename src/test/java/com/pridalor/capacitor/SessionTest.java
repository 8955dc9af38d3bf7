/*
 * Checks session tracking through Robolectric activity lifecycles, with the main looper's clock
 * moved by hand. Each test configures and starts the app, then reads the subscription requests. A
 * session open sends an empty body. The 30 s heartbeat and going to the background send the whole
 * seconds used since the last report. The unique work "pridalor_session_end" ends the session 30 s
 * after the app goes to the background, so the next start opens a new session.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 12 and 13: activities starting and stopping, and WorkManager ending the session. */
public class SessionTest extends HostTest {

    @Before
    public void launch() {
        configure();
        startApp();
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due, so a 30 s
        // heartbeat fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sessionOpensThenReportsWholeSecondsOnHeartbeatAndBackground() throws Exception {
        // Set before the first activity starts, so the heartbeat can report it as
        // last_notification_hash.
        StPrefs.setInfluenceReceive(app, "n1");
        ActivityController<HostActivity> first = startActivity();
        assertEquals("{}", take(SUBSCRIPTION).getBody().readUtf8());
        idleFor(30000);
        JSONObject heartbeat = body(take(SUBSCRIPTION));
        // The 30000 ms of idling are reported as 30 whole seconds.
        assertEquals(30, heartbeat.getInt("usage_duration_delta_seconds"));
        assertEquals("n1", heartbeat.getString("last_notification_hash"));
        idleFor(1600);
        first.pause().stop();
        // 1600 ms since the heartbeat reports as 1 whole second.
        assertEquals(1, body(take(SUBSCRIPTION)).getInt("usage_duration_delta_seconds"));
        // Back within 30 s: the same session, no new open; the 0.6 s left over still counts.
        ActivityController<HostActivity> second = startActivity();
        idleFor(500);
        second.pause().stop();
        // The 0.6 s carried over plus 0.5 s makes 1.1 s, which reports as 1.
        assertEquals(1, body(take(SUBSCRIPTION)).getInt("usage_duration_delta_seconds"));
    }

    @Test
    public void sessionEndWorkerEndsTheSession30SecondsAfterBackground() throws Exception {
        startActivity().pause().stop();
        assertEquals("{}", take(SUBSCRIPTION).getBody().readUtf8());
        // WorkManager enqueues on its own thread; its queries run after, in order.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("pridalor_session_end").get();
        idleFor(31000);
        // The worker runs off the main thread, so this polls up to 50 × 100 ms = 5 s until the
        // session is no longer valid, idling the looper each time for anything it posted.
        for (int i = 0; i < 50 && StPrefs.sessionValid(app); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        startActivity();
        // After the session has ended, a start sends the empty open body again, unlike the return
        // within 30 s in the first test.
        assertEquals("{}", take(SUBSCRIPTION).getBody().readUtf8());
    }
}
