/*
 * Keeps the WebView on the newest published web build without reloading a busy page. onResume
 * schedules a fresh check and starts a one-second URL poll, and each navigation the poll sees
 * schedules a cached check; onPause stops the poll. Each check asks the page for its build id and
 * path, then fetches latest.json on a background thread. If the ids differ, it also fetches the
 * running build's meta to compare timestamps. The result is posted back to the main thread, which
 * updates the cached latest id and may reload.
 */
package com.fenteza.tw;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reloads the page when it runs an older build than the published latest,
 * without interrupting a live game, puzzle or class.
 *
 * Detection is read-only: it asks the page which build it is running
 * (window.__NUXT__.config.app.buildId, the same id that keys /_nuxt/builds/
 * latest.json and /_nuxt/builds/meta/{id}.json), and compares that to the
 * published latest. A mismatch only triggers a reload when the page is
 * on a route that isn't busy.
 */
final class StalePageGuard {

    // How long a fetched latest id is trusted before asking the server again.
    private static final long LATEST_MAX_AGE_MS = 5 * 60 * 1000L;

    // Don't loop-reload if a bundle is genuinely broken and stays "stale".
    private static final long RELOAD_COOLDOWN_MS = 30_000L;

    /**
     * These are the wait after resume before a fresh check, the URL poll interval, and the settle
     * time after a URL change before a glance.
     */
    private static final long RESUME_DELAY_MS = 2000L;
    private static final long URL_WATCH_MS = 1000L;
    private static final long GLANCE_DELAY_MS = 600L;

    // Path fragments that mean a game, puzzle or class may be in progress;
    // the entry pages listed in PLAY_ENTRY_PATHS are exempt.
    private static final String[] BUSY_PATH_FRAGMENTS = {"/play/", "/puzzle/training/", "/classroom/"};
    /**
     * These are tested before the busy fragments, so "/play/ai" counts as idle even though it
     * contains "/play/".
     */
    private static final String[] PLAY_ENTRY_PATHS = {"/play/ai", "/play/leaderboard"};

    // Read-only: emits the live build id plus the page path, so one
    // round trip answers both "what build is this" and "is the page busy".
    private static final String SCRIPT =
        "(function(){try{var c=window.__NUXT__&&window.__NUXT__.config;return "
            + "JSON.stringify({b:(c&&c.app&&c.app.buildId)||null,p:location.pathname})}"
            + "catch(e){return null}})()";

    private final Bridge bridge;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the network fetches one at a time, off the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * These hold the last latest id seen from the server and when it was seen, which lets a glance
     * skip the network.
     */
    private String knownId;
    private long knownAt;
    private long lastReloadAt;
    /**
     * This stays true while a check is in flight so checks never overlap; every early exit resets
     * it.
     */
    private boolean checking;
    private boolean watching;
    private String lastUrl;

    StalePageGuard(Bridge bridge) {
        this.bridge = bridge;
    }

    void onResume() {
        // The resume check passes fresh so the cached latest id is not trusted. It is posted on
        // every resume, even when the poll is already running.
        main.postDelayed(() -> check(true), RESUME_DELAY_MS);
        // Without this flag, repeated onResume calls would start parallel poll loops.
        if (!watching) {
            watching = true;
            main.post(urlWatch);
        }
    }

    void onPause() {
        watching = false;
        main.removeCallbacks(urlWatch);
        // A pending glance is dropped, but a resume check that is already posted still runs.
        main.removeCallbacks(glance);
    }

    // Polls the WebView URL; on a change, looks once shortly after.
    private final Runnable urlWatch = new Runnable() {
        @Override
        public void run() {
            if (!watching) return;
            WebView wv = bridge.getWebView();
            String current = wv == null ? null : wv.getUrl();
            // A null URL is ignored. lastUrl survives a pause, so after resume the poll only
            // glances if the URL changed.
            if (current != null && !current.equals(lastUrl)) {
                lastUrl = current;
                main.removeCallbacks(glance);
                // Removing before posting debounces the glance: rapid changes collapse into one
                // glance 600 ms after the last change the poll saw.
                main.postDelayed(glance, GLANCE_DELAY_MS);
            }
            main.postDelayed(this, URL_WATCH_MS);
        }
    };

    private final Runnable glance = () -> check(false);

    // True when the path may hold a game, puzzle or class in progress.
    static boolean isBusy(String path) {
        // Matching is by substring anywhere in the path: "/play/123" is busy, and
        // "/x/play/leaderboard/y" is idle.
        for (String entry : PLAY_ENTRY_PATHS) {
            if (path.contains(entry)) return false;
        }
        for (String fragment : BUSY_PATH_FRAGMENTS) {
            if (path.contains(fragment)) return true;
        }
        return false;
    }

    private void check(boolean fresh) {
        WebView wv = bridge.getWebView();
        if (wv == null || checking) return;
        // For 30 s after a reload, no check runs at all, which caps reloads on a bundle that keeps
        // reporting stale.
        if (System.currentTimeMillis() - lastReloadAt < RELOAD_COOLDOWN_MS) return;

        String url = wv.getUrl();
        if (url == null) return;
        Uri loaded = Uri.parse(url);
        String scheme = loaded.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return;

        String serverUrl = bridge.getServerUrl();
        if (serverUrl != null) {
            String remoteHost = Uri.parse(serverUrl).getHost();
            // When a server URL is set, only pages on its host are checked. The comparison looks
            // at the host only, not the port.
            if (remoteHost != null && !remoteHost.equals(loaded.getHost())) return;
        }
        final String origin = scheme + "://" + loaded.getEncodedAuthority();
        checking = true;

        wv.evaluateJavascript(SCRIPT, result -> {
            final String id;
            final String path;
            try {
                // The script returns null on error, which arrives here as the string "null".
                if (result == null || "null".equals(result)) throw new IllegalStateException();
                // evaluateJavascript hands back a JSON-encoded string; unwrap it.
                String raw = new JSONTokener(result).nextValue().toString();
                JSONObject info = new JSONObject(raw);
                id = info.isNull("b") ? null : info.getString("b");
                path = info.optString("p", "");
            } catch (Exception unknown) {
                checking = false;
                return;
            }
            if (id == null || id.isEmpty()) {
                checking = false;
                return;
            }
            // Never reload mid-game/puzzle/class.
            if (isBusy(path)) {
                checking = false;
                return;
            }

            // Only glances use the cache: within five minutes, a page whose id equals the cached
            // latest id skips the fetch. Fresh checks, and ids that differ, always fetch.
            if (!fresh && knownId != null && System.currentTimeMillis() - knownAt < LATEST_MAX_AGE_MS
                && knownId.equals(id)) {
                checking = false;
                return;
            }

            io.execute(() -> {
                // The published latest, and (only when it differs) the
                // running build's own meta, to compare build times.
                JSONObject latest = fetch(origin + "/_nuxt/builds/latest.json");
                String latestId = latest == null ? null : latest.optString("id", null);
                // A failed fetch or a missing id field gives a null latestId, and that never leads
                // to a reload.
                boolean differ = latestId != null && !latestId.equals(id);
                final JSONObject meta = differ
                    ? fetch(origin + "/_nuxt/builds/meta/" + Uri.encode(id) + ".json")
                    : null;
                main.post(() -> {
                    checking = false;
                    // On failure the cached id and its time stay unchanged.
                    if (latest == null || latestId == null) return;
                    knownId = latestId;
                    knownAt = System.currentTimeMillis();
                    if (!differ) return;
                    // The running build is at least as new as the published
                    // latest: keep it.
                    if (meta != null && meta.optDouble("timestamp", 0)
                        >= latest.optDouble("timestamp", 0)) return;
                    WebView current = bridge.getWebView();
                    if (current == null) return;
                    // Setting this before reloading starts the cooldown that check tests.
                    lastReloadAt = System.currentTimeMillis();
                    current.reload();
                });
            });
        });
    }

    private static JSONObject fetch(String target) {
        HttpURLConnection conn = null;
        try {
            // The timestamp query, together with setUseCaches(false), keeps cached copies from
            // answering.
            conn = (HttpURLConnection) new URL(target + "?_=" + System.currentTimeMillis()).openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return new JSONObject(body.toString());
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
