/*
 * Drives StOperationRepo's durable queue of HTTP operations against the mock server and checks the
 * queue's state through queued(). Every test but the last calls configure() first. The tests check
 * four things: a queued operation waits at start-up until a network callback fires; a 404 removes
 * the operation and the drain goes on, while a 401 ends the drain and leaves the operation at the
 * head; a 5xx is retried in place, and an operation is dropped once it already has eight retries;
 * operations added during a drain are each sent once, in order.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

/** Job 18, network back, and job 19: the durable queue's rules under every sending job. */
public class QueueTest extends HostTest {
    private final StOperationRepo repo = StOperationRepo.getInstance();

    @Test
    public void networkBackDrainsQueue() throws Exception {
        configure();
        queue("[{\"method\":\"PUT\",\"path\":\"/n\",\"body\":\"{}\"}]");
        startApp();
        // Start-up alone sends nothing within 300 ms, so the request that follows the callbacks
        // below can only come from network availability.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every callback the app registered with the shadowed
        // ConnectivityManager, as the system does when a network comes up.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals("/n", next().getPath());
    }

    @Test
    public void notFoundIsDoneWhileUnauthorizedStopsWithTheOperationKept() throws Exception {
        configure();
        answer("/a", status(404));
        answer("/b", status(401));
        queue("[{\"method\":\"PUT\",\"path\":\"/a\"},{\"method\":\"PUT\",\"path\":\"/b\"},{\"method\":\"PUT\",\"path\":\"/c\"}]");
        // The drain is started directly here, with no network event.
        repo.drainAsync(app);
        assertEquals("/a", next().getPath());
        assertEquals("/b", next().getPath());
        // /c is never sent: the 401 for /b ends the drain, while the 404 for /a let it move on.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        // /a is gone, so /b is now at the head; its retries is still 0, so a 401 does not count as
        // a retry.
        assertEquals("/b", queued().getJSONObject(0).getString("path"));
        assertEquals(0, queued().getJSONObject(0).optInt("retries"));
    }

    @Test
    public void failureIsRetriedInPlaceAndDroppedAfterEightRetries() throws Exception {
        configure();
        answer("/a", status(500));
        answer("/b", status(503));
        // /a already has 8 retries, so its next failure drops it; /b starts with none.
        queue("[{\"method\":\"PUT\",\"path\":\"/a\",\"retries\":8},{\"method\":\"PUT\",\"path\":\"/b\"}]");
        repo.drainAsync(app);
        assertEquals("/a", next().getPath());
        assertEquals("/b", next().getPath());
        // This second /b is the in-place retry, sent before anything else.
        assertEquals("/b", next().getPath());
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        // The queue ends empty: neither /a nor /b is kept.
        assertEquals(0, queued().length());
    }

    @Test
    public void operationsEnqueuedWhileADrainRunsAreEachSentOnceInOrder() throws Exception {
        configure();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // Each call queues one delivery while earlier ones may still be in flight; the 1 ms
            // sleep spreads the hundred calls across the running drain.
            repo.putDelivery(app, "h" + i, true, false);
            expected.add("/api/sdk/notifications/h" + i);
            Thread.sleep(1);
        }
        List<String> sent = new ArrayList<>();
        // Collects requests until none arrives for 2 s, so a duplicate, a reordering or a lost
        // request makes the list differ from expected.
        for (RecordedRequest r; (r = server.takeRequest(2, TimeUnit.SECONDS)) != null; ) sent.add(r.getPath());
        assertEquals(expected, sent);
    }

    @Test
    public void eventsAndTagsBeforeConfigureAreDroppedWhileDeliveriesWait() throws Exception {
        repo.postEvent(app, "buy", "{}", 1);
        repo.putTags(app, "{\"tier\":\"gold\"}");
        repo.putDelivery(app, "h1", true, false);
        configure();
        repo.drainAsync(app);
        assertEquals("/api/sdk/notifications/h1", next().getPath());
        // Nothing else arrives within 300 ms, so the event and the tags from before configure were
        // not kept.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}
