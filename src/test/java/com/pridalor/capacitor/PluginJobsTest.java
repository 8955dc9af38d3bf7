/*
 * Drives each JS-facing plugin method directly and checks the HTTP requests, stored preferences
 * and resolved values it produces. Most tests configure StPrefs first and load the plugin on an
 * activity that is only created, so no session request interferes. The expected request is then
 * read with take, or with next when order matters. Short 300 ms takeRequest timeouts show that
 * nothing was sent. Cached in-app data is polled because the fetch completes off the test thread.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** The JS-facing jobs, each called through the Capacitor stand-in after load(). */
public class PluginJobsTest extends HostTest {
    /**
     * Prefix of the person endpoints for the app id and person hash that configure stores.
     */
    private static final String PERSON = "/api/sdk/people/app1/person1";

    private String options() {
        // Built from the mock server's url so configuring through the plugin points the library at
        // it.
        return "{\"apiBase\":\"" + server.url("/") + "\",\"appId\":\"app1\",\"personHash\":\"person1\"}";
    }

    @Test
    public void loadSendsQueueLeftByAnEarlierRunInOrder() throws Exception {
        configure();
        // Operations stored as an earlier run would leave them: method, path and body string for
        // each.
        queue("[{\"method\":\"PUT\",\"path\":\"/a\",\"body\":\"{}\"},"
                + "{\"method\":\"POST\",\"path\":\"/b\",\"body\":\"{\\\"n\\\":1}\"}]");
        loadPlugin(createActivity());
        // next rather than take, so the assertions also check arrival order.
        RecordedRequest a = next();
        RecordedRequest b = next();
        assertEquals("PUT /a {}", a.getMethod() + " " + a.getPath() + " " + a.getBody().readUtf8());
        assertEquals("POST /b {\"n\":1}", b.getMethod() + " " + b.getPath() + " " + b.getBody().readUtf8());
    }

    @Test
    public void configureOpensLiveSessionAndFetchesInApp() throws Exception {
        startApp();
        PridalorSessionPlugin plugin = loadPlugin(startActivity().get());
        // Configuring with a started activity opens a live session, which sends the subscription
        // and fetches in-app messages for session_start.
        call(plugin::configure, options());
        assertEquals("{}", take(SUBSCRIPTION).getBody().readUtf8());
        assertEquals("GET", take("/api/sdk/apps/app1/in-app?trigger=session_start&person_hash=person1").getMethod());
    }

    @Test
    public void configureKeepsStoredValuesForEmptyFieldsAndDropsTrailingSlash() throws Exception {
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        call(plugin::configure, "{\"apiBase\":\"http://h/\",\"appId\":\"a\",\"personHash\":\"p\",\"channel\":\"web\"}");
        // Empty strings and the missing appId keep the first call's values, so only personHash
        // changes; the expected apiBase also shows the first call's trailing slash removed.
        call(plugin::configure, "{\"apiBase\":\"\",\"personHash\":\"p2\",\"channel\":\"\"}");
        JSONObject id = call(plugin::getIdentity, "{}");
        assertEquals("http://h a p2 web", id.getString("apiBase") + " " + id.getString("appId") + " "
                + id.getString("personHash") + " " + id.getString("channel"));
    }

    @Test
    public void nothingIsSentWhileConsentIsUnansweredOrRefusedAndQueuedWorkGoesOnceGiven() throws Exception {
        configure();
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        call(plugin::setConsentRequired, "{\"required\":true}");
        call(plugin::trackEvent, "{\"name\":\"buy\"}");
        // Consent is required but unanswered, so the event waits in the queue.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        call(plugin::setConsentGiven, "{\"given\":false}");
        call(plugin::drainQueue, "{}");
        // With consent refused, even an explicit drain sends nothing.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        call(plugin::setConsentGiven, "{\"given\":true}");
        // Giving consent sends the queued event without another drainQueue call.
        assertEquals("buy", body(take(PERSON + "/events")).getString("name"));
    }

    @Test
    public void reportDeliveryPutsReceiptAndClickBecomesInfluence() throws Exception {
        configure();
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        call(plugin::reportDelivery, "{\"hash\":\"h1\",\"received\":true}");
        assertEquals("{\"received\":true}", take("/api/sdk/notifications/h1").getBody().readUtf8());
        // A receipt alone sets no influence hash here; the later click does.
        assertEquals("", call(plugin::getInfluenceHash, "{}").getString("hash"));
        call(plugin::reportDelivery, "{\"hash\":\"h2\",\"clicked\":true}");
        JSONObject clicked = body(take("/api/sdk/notifications/h2"));
        // A click report also carries received true.
        assertEquals(true, clicked.getBoolean("received") && clicked.getBoolean("clicked"));
        assertEquals("h2", call(plugin::getInfluenceHash, "{}").getString("hash"));
    }

    @Test
    public void getCachedInAppGivesTheLastFetchedMessage() throws Exception {
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        assertEquals("", call(plugin::getCachedInApp, "{}").getString("json"));
        // Queued before configure so the first in-app fetch gets this body.
        answer("/api/sdk/apps/app1/in-app", new MockResponse().setBody("{\"id\":\"m1\"}"));
        call(plugin::configure, options());
        take("/api/sdk/apps/app1/in-app");
        String json = "";
        // Polls up to 50 times at 100 ms, since caching happens after the server has seen the
        // request.
        for (int i = 0; i < 50 && json.isEmpty(); i++) {
            Thread.sleep(100);
            json = call(plugin::getCachedInApp, "{}").getString("json");
        }
        assertEquals("{\"id\":\"m1\"}", json);
    }

    @Test
    public void influenceIsClickWithin24HoursThenReceiveWithin24Hours() throws Exception {
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        StPrefs.setInfluenceClick(app, "click");
        // At 23 hours the click is still under 24 hours old and wins over the newer receive; at 25
        // hours the click has expired and the 2-hour-old receive is used; at 48 hours the receive
        // is 25 hours old and nothing remains.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        StPrefs.setInfluenceReceive(app, "receive");
        assertEquals("click", call(plugin::getInfluenceHash, "{}").getString("hash"));
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertEquals("receive", call(plugin::getInfluenceHash, "{}").getString("hash"));
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        assertEquals("", call(plugin::getInfluenceHash, "{}").getString("hash"));
    }

    @Test
    public void trackEventPostsNameValueAndPropertiesWithInfluence() throws Exception {
        configure();
        StPrefs.setInfluenceClick(app, "h1");
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        // Expected body: name trimmed, value kept, properties parsed from the JSON string with
        // notification_hash added from the active influence.
        call(plugin::trackEvent, "{\"name\":\" buy \",\"value\":2.5,\"propertiesJson\":\"{\\\"sku\\\":\\\"a\\\"}\"}");
        RecordedRequest r = take(PERSON + "/events");
        assertEquals("POST", r.getMethod());
        assertEquals("{\"name\":\"buy\",\"value\":2.5,\"properties\":{\"sku\":\"a\",\"notification_hash\":\"h1\"}}",
                r.getBody().readUtf8());
    }

    @Test
    public void addTagsPostsTags() throws Exception {
        configure();
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        call(plugin::addTags, "{\"tagsJson\":\"{\\\"tier\\\":\\\"gold\\\"}\"}");
        RecordedRequest r = take("/api/sdk/value/app1/person1");
        assertEquals("POST {\"tags\":{\"tier\":\"gold\"}}", r.getMethod() + " " + r.getBody().readUtf8());
    }

    @Test
    public void drainQueueSendsWhatWaitedInOrder() throws Exception {
        configure();
        // Consent required and refused, so both following calls only queue.
        StPrefs.setConsentRequired(app, true);
        StPrefs.setConsentGiven(app, false);
        PridalorSessionPlugin plugin = loadPlugin(createActivity());
        call(plugin::trackEvent, "{\"name\":\"first\"}");
        call(plugin::addTags, "{\"tagsJson\":\"{}\"}");
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        StPrefs.setConsentGiven(app, true);
        call(plugin::drainQueue, "{}");
        // Queued operations go out in the order they were added: the event before the tags.
        assertEquals(PERSON + "/events", next().getPath());
        assertEquals("/api/sdk/value/app1/person1", next().getPath());
    }
}
