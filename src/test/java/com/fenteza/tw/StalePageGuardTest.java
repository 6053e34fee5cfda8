/*
 * Runs the real StalePageGuard against a JDK HttpServer that serves paths from the site map,
 * returns 404 for anything else, and records each request path in order. visit loads a page,
 * answers the guard's __NUXT__ question on the page's behalf, waits for the guard's io executor,
 * and then runs the main-looper tasks that the fetches posted. Each test then checks which build
 * files were requested and how many times the WebView was reloaded. The server thread reads and
 * writes the map and list while the test thread does the same, hence the concurrent collections.
 */
package com.fenteza.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * StalePageGuard in a started MainActivity, its page on a local stand-in of the web site (127.0.0.1, a port chosen
 * at run time). The app's classes are instrumented so that the guard's clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenteza.tw")
public class StalePageGuardTest extends AppHost {
    /**
     * Path to response body; tests remove entries to make the server answer 404.
     */
    private final Map<String, String> site = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * The guard callback last answered, so a visit that raises no new question counts as not
     * asked.
     */
    private ValueCallback<String> answered;

    @Before
    public void serveSite() throws Exception {
        // latest is build new at 2000; old is older at 1000; ahead has the same timestamp as
        // latest.
        site.put("/_nuxt/builds/latest.json", "{\"id\":\"new\",\"timestamp\":2000}");
        site.put("/_nuxt/builds/meta/old.json", "{\"id\":\"old\",\"timestamp\":1000}");
        site.put("/_nuxt/builds/meta/ahead.json", "{\"id\":\"ahead\",\"timestamp\":2000}");
        // Port 0 lets the system pick a free port; visit reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = site.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path gets 404 with length -1, meaning no body; a known path gets 200 with
            // its exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Robolectric's clock starts near zero; a device's is long past the guard's 30 s reload cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    /**
     * Opens a page of the site and lets the guard's URL poll see it. When the guard asks the page, answers as the
     * page would (build id and path; a null id stands for the script's null), waits for the guard's fetches and
     * runs what they post. Returns whether the guard asked.
     */
    private boolean visit(String path, String buildId) throws Exception {
        webView.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Two seconds of main-looper time gives the guard's URL poll a chance to see the new page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ValueCallback<String> question = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // No callback, the one already answered, or a last script that is not the guard's __NUXT__
        // probe all mean the guard did not ask.
        if (question == null || question == answered || !shadowOf(webView).getLastEvaluatedJavascript().contains("__NUXT__")) {
            return false;
        }
        answered = question;
        // evaluateJavascript hands back its result JSON-encoded, so the object is passed as a
        // quoted JSON string, and a null result as the bare text null.
        question.onReceiveValue(buildId == null ? "null" : JSONObject.quote("{\"b\":\"" + buildId + "\",\"p\":\"" + path + "\"}"));
        Field guard = MainActivity.class.getDeclaredField("stalePageGuard");
        Field io = StalePageGuard.class.getDeclaredField("io");
        guard.setAccessible(true);
        io.setAccessible(true);
        ((ExecutorService) io.get(guard.get(activity))).submit(() -> {}).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private int reloads() {
        // Counts WebView.reload calls seen by Robolectric's shadow.
        return shadowOf(webView).getReloadInvocations();
    }

    @Test
    public void staleIdlePageIsReloadedOnceThenRestsFor30Seconds() throws Exception {
        assertTrue(visit("/lobby", "old"));
        // An old id makes the guard fetch latest first and then the running build's meta file,
        // which shows it is older (1000 < 2000).
        assertEquals(List.of("/_nuxt/builds/latest.json", "/_nuxt/builds/meta/old.json"), requests);
        assertEquals(1, reloads());
        // Within the 30 s cooldown, the guard does not even ask the next page.
        assertFalse(visit("/lobby/friends", "old"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(visit("/lobby/news", "old"));
        assertEquals(2, reloads());
    }

    @Test
    public void busyPathIsNeverReloadedButPlayEntryPagesAre() throws Exception {
        // A /play/ game path is skipped before any fetch. /play/ai and /play/leaderboard are entry
        // pages and are reloaded; the 30 s idle between them clears the cooldown.
        assertTrue(visit("/play/123", "old"));
        assertEquals(List.of(), requests);
        assertEquals(0, reloads());
        assertTrue(visit("/play/ai", "old"));
        assertEquals(1, reloads());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(visit("/play/leaderboard", "old"));
        assertEquals(2, reloads());
    }

    @Test
    public void currentPageIsKeptAndGlancesTrustTheLatestIdForFiveMinutes() throws Exception {
        assertTrue(visit("/lobby", "new"));
        assertTrue(visit("/shop", "new"));
        // With the id equal to latest, no meta file is fetched, and the second visit reuses the
        // cached latest id.
        assertEquals(List.of("/_nuxt/builds/latest.json"), requests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // After five minutes, the cached latest id has expired and is fetched again.
        assertTrue(visit("/news", "new"));
        assertEquals(2, requests.size());
        assertEquals(0, reloads());
    }

    @Test
    public void runningBuildAtLeastAsNewAsLatestIsKept() throws Exception {
        // An equal timestamp (2000 = 2000) is not older, so the page is kept.
        assertTrue(visit("/lobby", "ahead"));
        assertEquals(List.of("/_nuxt/builds/latest.json", "/_nuxt/builds/meta/ahead.json"), requests);
        assertEquals(0, reloads());
    }

    @Test
    public void failedChecksGiveNoReloadAndLaterChecksStillRun() throws Exception {
        // A null build id stops the check before any fetch.
        assertTrue(visit("/lobby", null));
        assertEquals(List.of(), requests);
        site.remove("/_nuxt/builds/latest.json");
        // With latest.json returning 404, nothing is reloaded, but the next visit still fetches
        // it, so a failure is not cached.
        assertTrue(visit("/shop", "old"));
        assertTrue(visit("/news", "old"));
        assertEquals(List.of("/_nuxt/builds/latest.json", "/_nuxt/builds/latest.json"), requests);
        assertEquals(0, reloads());
    }
}
