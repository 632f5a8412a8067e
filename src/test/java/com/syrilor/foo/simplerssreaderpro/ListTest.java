/*
 * Tests reading one channel in MainActivity, with feeds taken from the served pages map. The
 * channel helper stores a channel through addChannel and starts the activity with its id as
 * "intentID". The tests cover RSS and Atom parsing, addresses without a scheme, HTML pages that
 * lead to a feed, how an entry is built and how its image is loaded. They also cover the list's
 * own jobs: pull to refresh, search, category filter and sort drawers, scroll position across
 * pause, rotation and clearing the cache on exit. The find helper is shared with the other tests
 * for locating views by class.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import database.DatabaseHelper;
import database.model.Favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a channel and the list's own jobs: refresh, filter, category, sort, position, rotation, cache. */
public class ListTest extends AppTestBase {

    /**
     * Sets the social id before the activity starts.
     */
    MainActivity channel(String url) throws Exception {
        Utiles.socialId = "*";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("intentID", addChannel(url));
        return start(MainActivity.class, intent);
    }

    @Test
    public void rssChannelListsNewestFirstAndStoresItsTitleAndLink() throws Exception {
        MainActivity main = channel(base + "rss.xml");
        // The title is "results", the entry count, then the channel's title. The rows come newest
        // first.
        assertEquals("results 3 - Alpha News", title(main));
        assertEquals("Volcano erupts in Iceland", rowTitle(main, 0));
        assertEquals("Harbour opens again", rowTitle(main, 1));
        assertEquals("Local elections count", rowTitle(main, 2));
        Favorite stored = new DatabaseHelper(main).getAllFavorites().get(0);
        assertEquals("Alpha News", stored.getTitle());
        // The stored link is the site link read from the feed, kept apart from the feed URL.
        assertEquals("http://alpha.example/", stored.getLink());
    }

    @Test
    public void atomChannelAnAddressWithoutSchemeAndAPageWhoseFeedIsUnderFeed() throws Exception {
        assertEquals("results 1 - Beta Daily", title(channel(base + "atom.xml")));
        assertEquals("results 3 - Alpha News", title(channel(base.substring("http://".length()) + "rss.xml")));
        pages.put("/blog", "<html><head><title>Blog</title></head><body><p>Posts</p></body></html>");
        // The feed sits under the page's path plus "/feed", and the channel takes the page's title
        // "Blog".
        pages.put("/blog/feed", RSS);
        assertEquals("results 3 - Blog", title(channel(base + "blog")));
    }

    @Test
    public void entriesKeepOnlyTheirOwnPartsAndTheirImageAsWrittenWithRoundedCorners() throws Exception {
        // The first item has no link, and the second gives its link only as an href attribute.
        // Only the second is listed.
        pages.put("/gamma.xml", "<rss><channel><title>Gamma</title>"
                + "<item><title>No link here</title><description>Foreign text</description><category>Sports</category></item>"
                + "<item><title>Bridge opens</title><link href=\"%BASE%gamma/1\"></link>"
                + "<media:thumbnail url=\"%BASE%Img/Bridge.JPG\"></media:thumbnail></item></channel></rss>");
        MainActivity main = channel(base + "gamma.xml");
        assertEquals("results 1 - Gamma", title(main));
        RssFeedModel entry = ((RssFeedListAdapter) rows(main).getAdapter()).getFeeds().get(0);
        assertEquals(base + "gamma/1", entry.link);
        // The listed entry takes neither category nor description from the item before it.
        assertEquals("", entry.category);
        assertEquals(null, entry.descHTML);
        // The image address keeps its case as written: Img/Bridge.JPG.
        assertEquals(base + "Img/Bridge.JPG", entry.thumbnail);
        // Waits until the server has seen the image request, so the row's Glide request exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requested.contains("/Img/Bridge.JPG");
            }
        });
        // The image view's tag holds the Glide request, and reflection reads its private
        // requestOptions.
        Object request = rows(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).getTag();
        Field options = request.getClass().getDeclaredField("requestOptions");
        options.setAccessible(true);
        // Expects a center crop followed by rounded corners with radius 20 and margin 0.
        assertEquals(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation(20, 0)),
                ((RequestOptions) options.get(request)).getTransformations().get(Bitmap.class));
    }

    @Test
    public void htmlPageLeadsToItsFeed() throws Exception {
        Utiles.socialId = "*";
        long id = addChannel(base + "site");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("intentID", id);
        // Built with setup directly, so the redirect to the feed is caught as a started activity.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        assertEquals(base + "rss.xml", shadowOf(main).getNextStartedActivity().getStringExtra("intentURL"));
        // The channel's stored URL is replaced by the feed address found on the page.
        assertEquals(base + "rss.xml", new DatabaseHelper(main).getFavorite(id).getURL());
    }

    @Test
    public void pullToRefreshLoadsTheFeedAgain() throws Exception {
        final MainActivity main = channel(base + "rss.xml");
        // The served feed gains a fourth item before the refresh.
        pages.put("/rss.xml", RSS.replace("</channel>", "<item><title>New bridge</title><link>%BASE%alpha/4</link></item></channel>"));
        SwipeRefreshLayout layout = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        // Reads SwipeRefreshLayout's private listener so the refresh can be triggered without a
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Runs AsyncTask work inline, so the feed is read again inside onRefresh.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable work) {
                work.run();
            }
        });
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // the feed has been read again: the shown list and categories stay as they are until it is shown
        assertEquals(3, rows(main).getAdapter().getItemCount());
        // Two categories are still listed at this point.
        assertEquals(2, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The new entry shows only after the UI catches up.
                return title(main).equals("results 4 - Alpha News");
            }
        });
    }

    @Test
    public void searchBoxFiltersAndItsCloseButtonClears() throws Exception {
        MainActivity main = channel(base + "rss.xml");
        main.findViewById(R.id.action_search).performClick();
        idle();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // Lower-case "volcano" matches "Volcano erupts in Iceland", so the filter ignores case.
        search.setQuery("volcano", false);
        idle();
        assertEquals(1, rows(main).getAdapter().getItemCount());
        search.findViewById(R.id.search_close_btn).performClick();
        idle();
        // The close button restores all three rows and the unfiltered title.
        assertEquals(3, rows(main).getAdapter().getItemCount());
        assertEquals("results 3 - Alpha News", title(main));
    }

    @Test
    public void leftDrawerFiltersByCategoryAndRightDrawerSorts() throws Exception {
        MainActivity main = channel(base + "rss.xml");
        ListView categories = (ListView) main.findViewById(R.id.left_drawer);
        // Category labels end with ";", as in "Politics;".
        assertEquals("Politics;", categories.getAdapter().getItem(0));
        categories.performItemClick(null, 0, 0);
        idle();
        // The Politics category holds two of the three entries.
        assertEquals(2, rows(main).getAdapter().getItemCount());
        categories.performItemClick(null, 1, 1);
        idle();
        // Drawer item 1 brings back a list whose top entry is the newest one.
        assertEquals("Volcano erupts in Iceland", rowTitle(main, 0));

        // A new activity, so the category chosen above cannot affect the sort check.
        MainActivity sorted = channel(base + "rss.xml");
        ListView order = (ListView) sorted.findViewById(R.id.right_drawer);
        order.performItemClick(null, 1, 1);
        // Item 1 puts the oldest entry first. Item 0, below, goes back to newest first.
        assertEquals("Local elections count", rowTitle(sorted, 0));
        order.performItemClick(null, 0, 0);
        assertEquals("Volcano erupts in Iceland", rowTitle(sorted, 0));
    }

    @Test
    public void positionKeptAcrossPauseEntriesAcrossRotationCacheClearedOnExit() throws Exception {
        StringBuilder many = new StringBuilder("<rss><channel><title>Many</title>");
        // 30 entries, more than fit on screen, so a scroll position can be checked.
        for (int i = 0; i < 30; i++) many.append("<item><title>Entry ").append(i).append("</title><link>%BASE%m/").append(i).append("</link></item>");
        pages.put("/many.xml", many.append("</channel></rss>").toString());
        Utiles.socialId = "*";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("intentID", addChannel(base + "many.xml"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity main = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title(main).startsWith("results");
            }
        });
        LinearLayoutManager layout = (LinearLayoutManager) rows(main).getLayoutManager();
        layout.scrollToPositionWithOffset(20, 0);
        idle();
        controller.pause();
        // Scrolls to the top while paused, so only a position saved on pause can bring row 20
        // back.
        layout.scrollToPosition(0);
        idle();
        controller.resume();
        idle();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Row 20 must be visible again after resume.
        assertTrue(layout.findFirstVisibleItemPosition() <= 20 && layout.findLastVisibleItemPosition() >= 20);

        controller.recreate();
        final MainActivity rotated = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The recreated activity lists all 30 entries again.
                return title(rotated).equals("results 30 - Many");
            }
        });
        File cached = new File(rotated.getCacheDir(), "image.tmp");
        // A file named image.tmp in the cache dir is expected to be gone once the activity is
        // destroyed.
        assertTrue(cached.createNewFile());
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
    }

    /**
     * Searches depth-first in child order, including the view itself, and returns the first view
     * of the type or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
