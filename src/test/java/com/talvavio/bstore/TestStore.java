/*
 * Test helper: a store server on this machine (the JDK's HttpServer) that BASE_URL is pointed at,
 * answering /api/public/apps with appsBody and every other path with a small PNG, and readers of
 * what MainActivity's screen shows.
 */
package com.talvavio.bstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

class TestStore {
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNgbI//DwADWwHnCl/90QAAAABJRU5ErkJggg==");
    /**
     * Keeps each request path in arrival order; copy-on-write because server threads add while the
     * test thread reads.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** A status of -1 drops the connection unanswered; a latch in hold keeps the answer back until released. */
    static volatile String appsBody; static volatile int appsStatus; static volatile CountDownLatch hold;
    private static HttpServer server;

    static String start(String body) throws Exception {
        // The server is created once; later calls keep it and only reset the state below.
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back to build
            // bstore.base_url.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> { String path = ex.getRequestURI().getPath(); requests.add(path); boolean apps = path.equals("/api/public/apps");
                // The handler waits before answering; with no executor set, the server handles
                // exchanges on one thread, so other requests, icons included, queue behind it.
                try { if (apps && hold != null) hold.await(); } catch (InterruptedException ignored) {}
                // Closing without sendResponseHeaders drops the connection, so the client gets no
                // HTTP status at all.
                if (apps && appsStatus < 0) { ex.close(); return; }
                // The exact byte length is sent as the content length; every other path gets the
                // image with status 200.
                byte[] b = apps ? appsBody.getBytes(StandardCharsets.UTF_8) : PNG; ex.sendResponseHeaders(apps ? appsStatus : 200, b.length); ex.getResponseBody().write(b); ex.close(); });
            server.start();
            // MainActivity.BASE_URL is the bstore.base_url property, so pointing it here sends the
            // app's requests to this server.
            System.setProperty("bstore.base_url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        // Reset on every call so that one test's body, status or latch does not carry into the
        // next.
        requests.clear(); appsBody = body; appsStatus = 200; hold = null;
        return System.getProperty("bstore.base_url");
    }

    /** Runs the main looper's posts until done holds, for up to five seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep each give 5000 ms; each round then runs the main
        // looper's queued posts, and the final assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * These readers follow the order of MainActivity's views: root's children are the header, the
     * spinner and the list's ScrollView.
     */
    static LinearLayout root(Activity a) { return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static LinearLayout header(Activity a) { return (LinearLayout) root(a).getChildAt(0); }
    static LinearLayout chips(Activity a) { return (LinearLayout) ((ViewGroup) header(a).getChildAt(2)).getChildAt(0); }
    static View refresh(Activity a) { return ((ViewGroup) header(a).getChildAt(0)).getChildAt(2); }
    static View spinner(Activity a) { return root(a).getChildAt(1); }
    static LinearLayout list(Activity a) { return (LinearLayout) ((ScrollView) root(a).getChildAt(2)).getChildAt(0); }
    static LinearLayout row(Activity a, int i) { return (LinearLayout) list(a).getChildAt(i); }

    /** A card as "number | name | subtitle | stats | button". */
    static String card(LinearLayout row) {
        // A row's child 0 is the number, child 2 the text column and child 3 the button; child 1,
        // the icon, is left out.
        LinearLayout tc = (LinearLayout) row.getChildAt(2); StringBuilder sb = new StringBuilder(((TextView) row.getChildAt(0)).getText());
        for (int i = 0; i < tc.getChildCount(); i++) sb.append(" | ").append(((TextView) tc.getChildAt(i)).getText());
        return sb.append(" | ").append(((TextView) row.getChildAt(3)).getText()).toString();
    }

    static String json(String name, String developer, String category, String pkg, String icon) {
        // Every app gets rating 4.5, size 12 MB, 300 downloads, description "About <name>" and
        // apk_url /apks/<pkg>.apk, the values the tests compare against.
        return "{\"name\":\"" + name + "\",\"developer\":\"" + developer + "\",\"category\":\"" + category + "\",\"package_name\":\"" + pkg + "\",\"icon_url\":\"" + icon + "\",\"avg_rating\":4.5,\"size_str\":\"12 MB\",\"download_count\":300,\"description\":\"About " + name + "\",\"apk_url\":\"/apks/" + pkg + ".apk\"}";
    }
    /**
     * Wraps the app objects in an object whose apps array the list reads; with no arguments the
     * array is empty.
     */
    static String apps(String... apps) { return "{\"apps\":[" + String.join(",", apps) + "]}"; }
}
