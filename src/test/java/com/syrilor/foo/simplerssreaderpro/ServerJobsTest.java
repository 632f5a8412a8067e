/*
 * Robolectric tests of the features that call the app's servers, which the stubserver classes
 * answer in place of the real ones. Alpha News comes from rss.xml with three entries and Beta
 * Daily from atom.xml; the tests change a feed by putting new text into pages. Results are checked
 * through list titles, row texts, started intents, toasts, the WebView's loaded HTML and the
 * channel badge. Work that finishes in the background is awaited with waitFor, which polls a
 * condition. The badge test reads the badge from a freshly built RssFavorites each time.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that rest on the app's servers (their replacement in stubs/). */
public class ServerJobsTest extends AppTestBase {

    @Override
    File directory() throws Exception {
        return directoryOf(DIRECTORY);
    }

    @Test
    public void latestNewsListsBothFeedsNewestFirst() throws Exception {
        Utiles.socialId = "*";
        // Both feeds are mixed newest first. After emptyAnswers() the same list must show 0
        // results rather than fail; EmptyAnswers answers every request with an empty body.
        MainActivity main = list(null);
        assertEquals("results 4 - Latest news", title(main));
        assertEquals("Iceland volcano ash cloud##Beta Daily", rowTitle(main, 0));
        assertEquals("Volcano erupts in Iceland##Alpha News", rowTitle(main, 1));
        assertEquals("Local elections count##Alpha News", rowTitle(main, 3));

        emptyAnswers();
        assertEquals("results 0 - Latest news", title(list(null)));
    }

    @Test
    public void searchInAllFeedsFindsAnEntryAndSubscriptionsNeedAnAccount() throws Exception {
        Utiles.socialId = "*";
        final MainActivity main = list(null);
        menu(main, R.id.mnu_search_all);
        AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.input)).setText("Harbour");
        press(search, DialogInterface.BUTTON_POSITIVE);
        // The search result arrives asynchronously, so the test polls the title, where the query
        // appears lowercased as search=harbour.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title(main).equals("results 1 - search=harbour");
            }
        });
        assertEquals("Harbour opens again##Alpha News", rowTitle(main, 0));

        menu(main, R.id.mnu_search_all);
        search = dialog();
        ((EditText) search.findViewById(R.id.input)).setText("Harbour");
        ((RadioGroup) search.findViewById(R.id.rg)).check(1);
        press(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.mustlogin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trendingTopicsListOnlyTheEntriesWhoseSubjectSeveralChannelsShare() throws Exception {
        // An elections entry is added to Beta Daily, so volcano and elections each now appear in
        // both channels. The trending list keeps those four entries in pairs by subject and leaves
        // out Harbour, which only Alpha News has.
        pages.put("/atom.xml", ATOM.replace("</feed>", "<entry><title>Elections called early</title><link href=\"%BASE%beta/2\"/>"
                + "<updated>2026-12-10T09:30:00Z</updated></entry></feed>"));
        Utiles.socialId = "*";
        MainActivity main = list(null);
        menu(main, R.id.mnu_trendingtopics);
        Intent trends = shadowOf(main).getNextStartedActivity();
        // The menu item starts a new MainActivity and finishes the current one.
        assertTrue(main.isFinishing());
        MainActivity trending = start(MainActivity.class, trends);
        assertEquals("results 4 - Latest news", title(trending));
        assertEquals("Iceland volcano ash cloud##Beta Daily", rowTitle(trending, 0));
        assertEquals("Volcano erupts in Iceland##Alpha News", rowTitle(trending, 1));
        assertEquals("Local elections count##Alpha News", rowTitle(trending, 2));
        assertEquals("Elections called early##Beta Daily", rowTitle(trending, 3));
    }

    @Test
    public void latestNewsDialogChoosesMySubscriptionsOrAllFeeds() throws Exception {
        Utiles.socialId = "*";
        MainActivity main = list(null);
        menu(main, R.id.mnu_last_news);
        // With socialId "*" the item starts the list at once with no intentURL. With socialId "u1"
        // and one channel added, a dialog asks first, and choice 1 gives the server's
        // viewlastfeeds address with the app language.
        assertEquals(null, shadowOf(main).getNextStartedActivity().getStringExtra("intentURL"));
        Utiles.socialId = "u1";
        addChannel(base + "rss.xml");
        menu(main, R.id.mnu_last_news);
        AlertDialog choice = dialog();
        ((RadioGroup) choice.findViewById(R.id.rg)).check(1);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://rssreader.example/viewlastfeeds?lang=en", shadowOf(main).getNextStartedActivity().getStringExtra("intentURL"));
    }

    @Test
    public void readerShowsThePagesMainTextWithRelatedNewsAndStoresItAsRead() throws Exception {
        Utiles.socialId = "*";
        MainActivity main = list(null);
        // Row 1 is Alpha News' volcano entry (alpha/1). The reader loads its page with
        // loadDataWithBaseURL; waiting for a link to beta/1 in that HTML means the related news
        // from the other channel has been added alongside the extracted text.
        rows(main).findViewHolderForAdapterPosition(1).itemView.performClick();
        Navigator reader = start(Navigator.class, shadowOf(main).getNextStartedActivity());
        final WebView page = ListTest.find(reader.getWindow().getDecorView(), WebView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastLoadDataWithBaseURL() != null
                        && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(base + "beta/1");
            }
        });
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The full story of the eruption."));
        // Opening the entry stores it: getAllSavedFeeds(1, true) then returns alpha/1 first.
        assertEquals(base + "alpha/1", new DatabaseHelper(main).getAllSavedFeeds(1, true).get(0).link);
    }

    @Test
    public void channelBadgeCountsUnreadEntriesAndDropsAfterMarkAllAsRead() throws Exception {
        Utiles.socialId = "u1";
        Utiles.socialService = "facebook";
        RssFavorites channels = start(RssFavorites.class, null);
        menu(channels, R.id.mnu_add_rss);
        ((EditText) find(dialog().getWindow().getDecorView())).setText(base + "rss.xml");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        final TextView badge = badge();
        // The badge shows 3, one for each unread entry of rss.xml.
        assertEquals("3", badge.getText().toString());
        ((View) badge.getParent()).findViewById(R.id.channel_title).performClick();
        final MainActivity main = start(MainActivity.class, shadowOf(channels).getNextStartedActivity());
        assertEquals("results 3 - Alpha News", title(main));
        // The fab and its confirming dialog mark every entry read. The badge must then turn GONE,
        // and latest news must fall to 0.
        main.findViewById(R.id.fab).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return badge().getVisibility() == View.GONE;
            }
        });
        assertEquals("results 0 - Latest news", title(list(null)));

        // A fourth item with a later pubDate makes one unread entry again, so the badge shows 1 on
        // the red circle.
        pages.put("/rss.xml", RSS.replace("</channel>", "<item><title>New bridge</title><link>%BASE%alpha/4</link>"
                + "<pubDate>Fri, 01 Jan 2100 08:00:00 GMT</pubDate></item></channel>"));
        assertEquals("1", badge().getText().toString());
        assertEquals(R.drawable.circle_background_red, shadowOf(badge().getBackground()).getCreatedFromResId());
    }

    /**
     * Builds a new RssFavorites through its whole lifecycle, polls until its list has a row, and
     * returns the first row's pending-read counter.
     */
    TextView badge() throws Exception {
        final RssFavorites channels = Robolectric.buildActivity(RssFavorites.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) channels.findViewById(R.id.recyclerView);
                return list.getChildCount() > 0;
            }
        });
        return (TextView) ((RecyclerView) channels.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.tvPendingRead);
    }

    /**
     * Finds the first EditText under the view via ListTest.find; here it is the add-channel
     * dialog's input.
     */
    static View find(View view) {
        return ListTest.find(view, EditText.class);
    }
}
