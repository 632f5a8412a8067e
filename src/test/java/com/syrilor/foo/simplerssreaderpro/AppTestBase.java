/*
 * Test base that gives each test fresh shared Utiles state, a loopback HTTP server on a free port,
 * and the stub app servers. The HTTP server serves the fixed pages with %BASE% replaced by its own
 * address, and the stub servers are fed by directory(), which subclasses override. Because the
 * app's background threads make real requests, the helpers advance the paused main looper and also
 * sleep in real time. start builds an activity with the full lifecycle and, for the list, waits
 * until its title line shows. Both servers are stopped after every test.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import database.DatabaseHelper;
import stubserver.AppServers;
import stubserver.EmptyAnswers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the servers' replacement and a local feed server for each test; helpers to drive the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Three items out of date order (11, 14 and 12 Dec), two Politics and one Science. They carry
     * a GMT pubDate, a +0000 pubDate and an ISO dc:date, which covers several of DateUtils'
     * formats.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Alpha News</title><link>http://alpha.example/</link>"
            + "<item><title>Local elections count</title><link>%BASE%alpha/2</link><description>Votes are counted today.</description>"
            + "<category>Politics</category><pubDate>Fri, 11 Dec 2026 08:00:00 GMT</pubDate></item>"
            + "<item><title>Volcano erupts in Iceland</title><link>%BASE%alpha/1</link><description>Lava reaches the coast.</description>"
            + "<category>Science</category><pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate></item>"
            + "<item><title>Harbour opens again</title><link>%BASE%alpha/3</link><description>Boats are back.</description>"
            + "<category>Politics</category><dc:date>2026-12-12T09:30:00Z</dc:date></item></channel></rss>";
    /**
     * A single Atom entry dated 15 Dec, later than every RSS item.
     */
    static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Beta Daily</title>"
            + "<link href=\"http://beta.example/\"/><entry><title>Iceland volcano ash cloud</title><link href=\"%BASE%beta/1\"/>"
            + "<id>urn:beta:1</id><updated>2026-12-15T09:30:00Z</updated><content>Flights are cancelled.</content></entry></feed>";
    /**
     * An HTML page whose only route to a feed is its alternate link to rss.xml.
     */
    static final String PAGE = "<!DOCTYPE html><html><head><title>Alpha</title>"
            + "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"%BASE%rss.xml\"></head><body><p>Home</p></body></html>";
    /**
     * Served only at /alpha/1; the other item links answer 404.
     */
    static final String ARTICLE = "<html><body><article><p>The full story of the eruption.</p></article></body></html>";

    /**
     * Tests may add or remove paths before a request is made. requested logs every path in order;
     * it is a CopyOnWriteArrayList because the handler adds from the server thread while the test
     * reads.
     */
    final Map<String, String> pages = new HashMap<>();
    final List<String> requested = new CopyOnWriteArrayList<>();
    AppServers servers;
    HttpServer feeds;
    String base;

    @Before
    public void startServers() throws Exception {
        // These fields are static and outlive a test within the same JVM, so every test resets
        // them.
        Utiles.socialId = "";
        Utiles.socialService = "";
        Utiles.firstTime = false;
        Utiles.devMode = false;
        Utiles.nightmode = false;
        Utiles.tamFuente = 0;
        Utiles.app_lang = "en";
        // Port 0 takes any free port, so parallel runs do not clash.
        feeds = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + feeds.getAddress().getPort() + "/";
        pages.clear();
        pages.put("/rss.xml", RSS);
        pages.put("/atom.xml", ATOM);
        pages.put("/site", PAGE);
        pages.put("/alpha/1", ARTICLE);
        feeds.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requested.add(exchange.getRequestURI().getPath());
                String page = pages.get(exchange.getRequestURI().getPath());
                // %BASE% is replaced at serve time, so pages added later get the live port too. An
                // unknown path gets 404, and a length of -1 means no body is sent.
                byte[] body = page == null ? new byte[0] : page.replace("%BASE%", base).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        feeds.start();
        // Called last because directoryOf needs base to be set.
        servers = new AppServers(Integer.getInteger("stub.port"), directory());
    }

    /** The directory file that the servers' replacement reads, or null. */
    File directory() throws Exception {
        // The default is no directory; subclasses that need channels return directoryOf(...).
        return null;
    }

    File directoryOf(String lines) throws Exception {
        // A new temp file per call, with %BASE% replaced so directory URLs point at the local feed
        // server.
        File file = File.createTempFile("directory", ".tsv");
        Files.write(file.toPath(), lines.replace("%BASE%", base).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Puts in the servers' place one that answers every request with an empty body. */
    void emptyAnswers() throws Exception {
        // The old servers are stopped first so the replacement can bind the same stub.port.
        servers.stop();
        servers = new EmptyAnswers(Integer.getInteger("stub.port"));
    }

    @After
    public void stopServers() throws Exception {
        servers.stop();
        feeds.stop(0);
    }

    /** Loops the main thread until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms looper time plus a 50 ms real sleep, about 10 s. The assert
        // makes one last check and reports "timed out".
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    static void idle() throws Exception {
        // Ten rounds of 100 ms looper time and a 30 ms real sleep, about 1 s of looper time and
        // 0.3 s of real time.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** Starts an activity as Android does, and waits for a list's title line when it is the list. */
    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and visible in order.
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof MainActivity) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // A title starting with "results" is the sign that the list's load has
                    // finished.
                    return title(activity).startsWith("results");
                }
            });
        }
        idle();
        return activity;
    }

    static MainActivity list(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With a null url the list starts without the intentURL extra.
        if (url != null) intent.putExtra("intentURL", url);
        return start(MainActivity.class, intent);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.feedTitle)).getText().toString();
    }

    static RecyclerView rows(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    static String rowTitle(Activity activity, int row) {
        return ((RssFeedListAdapter) rows(activity).getAdapter()).getFeeds().get(row).title;
    }

    long addChannel(String url) {
        // Writes the channel straight to the database with empty link, title and thumb, and
        // returns its row id.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).insertFavorite(url, "", "", "");
    }

    /**
     * Two lines of six tab-separated fields each, meant for directoryOf, which replaces %BASE%.
     */
    static final String DIRECTORY = "Noticias\tNews\t%BASE%rss.xml\tAlpha News\thttp://alpha.example/\tAlpha\n"
            + "Ciencia\tScience\t%BASE%atom.xml\tBeta Daily\thttp://beta.example/\tBeta\n";

    static void swipe(Activity activity, int row, boolean toRight) throws Exception {
        ((RssFeedListAdapter) rows(activity).getAdapter()).onViewSwiped(row, toRight);
        idle();
    }

    static void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // Returns null when no dialog has been shown, and throws if the latest dialog is not an
        // AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }
}
