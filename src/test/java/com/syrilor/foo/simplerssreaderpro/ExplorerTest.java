/*
 * Drives the channel explorer (RssSearch) through its first tab's list. The tab helper finds that
 * list by the fragment's "numtab" argument, and open clicks a row's title, then waits until a
 * given position shows a given title. One test goes into a category, subscribes to a channel,
 * opens it and removes it, then checks the error toast and adapter notifications when a list fails
 * to load. The other, in developer mode, files an added site under a new category through the
 * long-press dialog and renames that category.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The channel explorer: categories, a category's channels, adding and removing one, category editing. */
public class ExplorerTest extends AppTestBase {

    @Override
    File directory() throws Exception {
        // Replaces the base class's directory() with the file from directoryOf(DIRECTORY).
        return directoryOf(DIRECTORY);
    }

    static RecyclerView tab(RssSearch explorer, int numtab) {
        // Every fragment in the manager must carry arguments, or getArguments().getInt throws. If
        // no fragment matches, the method returns null.
        for (Fragment fragment : explorer.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("numtab") == numtab) return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a row's title and waits for the row at that position to be titled so. */
    static void open(final RecyclerView list, int position, final int then, final String titled) throws Exception {
        // A negative position skips the click, so open only waits, as needed for the first load.
        if (position >= 0) row(list, position).findViewById(R.id.rss_titulo).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checks the adapter, the item count and the laid-out holder before reading the
                // title, so the condition never throws while a list is still loading.
                return list.getAdapter() != null && list.getAdapter().getItemCount() > then && list.findViewHolderForAdapterPosition(then) != null
                        && titled.equals(((TextView) row(list, then).findViewById(R.id.rss_titulo)).getText().toString());
            }
        });
    }

    @Test
    public void categoriesAChannelAddedMarkedSubscribedOpenedAndRemoved() throws Exception {
        Utiles.socialId = "u1";
        Utiles.socialService = "facebook";
        RssSearch explorer = start(RssSearch.class, null);
        RecyclerView list = tab(explorer, 0);
        // The top level shows News at 0 and Science at 1. Opening News puts a "Back" row at 0 and
        // its channel at 1.
        open(list, -1, 0, "News");
        open(list, -1, 1, "Science");
        open(list, 0, 1, "Alpha News");
        assertEquals("Back", ((TextView) row(list, 0).findViewById(R.id.rss_titulo)).getText().toString());
        // The channel row's icon subscribes, storing the feed's address as the channel URL.
        row(list, 1).findViewById(R.id.fetch_url).performClick();
        assertEquals(base + "rss.xml", new DatabaseHelper(explorer).getAllFavorites().get(0).getURL());

        // Going back and into News again redraws the row, which now shows the delete icon.
        idle();
        open(list, 0, 1, "Science");
        open(list, 0, 1, "Alpha News");
        ImageView icon = (ImageView) row(list, 1).findViewById(R.id.fetch_url);
        assertEquals(R.drawable.ic_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping the description opens the channel, passing its feed address as "intentURL".
        row(list, 1).findViewById(R.id.rss_desc).performClick();
        assertEquals(base + "rss.xml", shadowOf(explorer).getNextStartedActivity().getStringExtra("intentURL"));
        // The same icon now unsubscribes, leaving no channels.
        icon.performClick();
        assertEquals(0, new DatabaseHelper(explorer).getFavoritesCount());

        // a list that doesn't load says so, and the list on screen is told of each change to its rows
        open(list, 0, 1, "Science");
        // After emptyAnswers from the base class, the next list load is expected to fail.
        emptyAnswers();
        final RecyclerView.Adapter<?> shown = list.getAdapter();
        // A one-element array lets the anonymous observer hand the count back to the test.
        final int[] told = {-1};
        shown.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                told[0] = shown.getItemCount();
            }
        });
        row(list, 0).findViewById(R.id.rss_titulo).performClick();
        idle();
        assertEquals(explorer.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast());
        // The last onChanged saw the adapter's current count, so the list was notified of the
        // change to its rows.
        assertEquals(shown.getItemCount(), told[0]);
        // A newly started explorer is expected to have no adapter on tab 0, since its list does
        // not load either.
        assertNull(tab(start(RssSearch.class, null), 0).getAdapter());
    }

    @Test
    public void developerModeGivesAChannelACategoryAndRenamesTheCategory() throws Exception {
        Utiles.devMode = true;
        // Registers the site page with the server before the explorer starts, so it appears under
        // "NO CATEGORY".
        Utiles.socialId = "*";
        new FeedExtractor().addRSStoServer(RuntimeEnvironment.getApplication(), base + "site");
        idle();
        RssSearch explorer = start(RssSearch.class, null);
        RecyclerView list = tab(explorer, 0);
        open(list, -1, 0, "NO CATEGORY");
        open(list, 0, 1, base + "site");
        ((EditText) row(list, 1).findViewById(R.id.cates)).setText("Economía");
        ((EditText) row(list, 1).findViewById(R.id.caten)).setText("Business & economy");
        // Long-pressing the channel's icon opens a dialog, and item 1 files it under the category
        // typed into the two fields.
        row(list, 1).findViewById(R.id.fetch_url).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // The top level now starts with the new category's English name.
        open(list, 0, 0, "Business & economy");

        ((EditText) row(list, 0).findViewById(R.id.caten)).setText("Health & science");
        row(list, 0).findViewById(R.id.fetch_url).performLongClick();
        idle();
        // On a category row, dialog item 0 saves the edited name. Opening the category and going
        // back shows it renamed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        open(list, 0, 0, "Back");
        open(list, 0, 0, "Health & science");
    }
}
