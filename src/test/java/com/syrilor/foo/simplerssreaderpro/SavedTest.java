/*
 * Robolectric tests that drive MainActivity lists over the fixture feeds, where the title reads
 * "results N - view" and each row reads "title##channel". Swiping a row with false saves it and
 * swiping with true marks it read or takes it off the saved list; the counts in the latest-news,
 * saved and read titles show where each entry went. Each test first sets the static
 * Utiles.socialId to "*", the value the sign-in screen's skip button stores (see SignInTest). The
 * last test writes saved entries straight through DatabaseHelper and then checks the search
 * dialog.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Swiping entries, the saved and read views, and searching the saved entries. */
public class SavedTest extends AppTestBase {

    @Override
    File directory() throws Exception {
        return directoryOf(DIRECTORY);
    }

    @Test
    public void swipedToFavouritesShowsInSavedViewAndLeavesLatestNews() throws Exception {
        Utiles.socialId = "*";
        MainActivity latest = list(null);
        assertEquals("results 4 - Latest news", title(latest));
        // Swiping with false saves the entry: the saved view lists it and latest news drops from 4
        // to 3, so the swipe moves the entry rather than copying it.
        swipe(latest, 0, false);
        MainActivity saved = list("Saved_Feeds");
        assertEquals("results 1 - Saved entries", title(saved));
        assertEquals("Iceland volcano ash cloud##Beta Daily", rowTitle(saved, 0));
        assertEquals("results 3 - Latest news", title(list(null)));

        // Swiping the saved row with true takes it off the saved list, which leaves 0.
        swipe(saved, 0, true);
        assertEquals("results 0 - Saved entries", title(list("Saved_Feeds")));
    }

    @Test
    public void swipedAsReadShowsInReadViewAndUndoTakesItBack() throws Exception {
        Utiles.socialId = "*";
        MainActivity latest = list(null);
        // Marking row 1 as read drops the list from 4 rows to 3 and puts one entry in the read
        // view.
        swipe(latest, 1, true);
        assertEquals(3, rows(latest).getAdapter().getItemCount());
        assertEquals("results 1 - Read entries", title(list("Read_Feeds")));

        // Row 0 is marked read too, then the snackbar's Undo is clicked; the list stays at 3 rows
        // and the read view stays at 1, so Undo restores both the row and its stored state.
        swipe(latest, 0, true);
        latest.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(3, rows(latest).getAdapter().getItemCount());
        assertEquals("Iceland volcano ash cloud##Beta Daily", rowTitle(latest, 0));
        assertEquals("results 1 - Read entries", title(list("Read_Feeds")));

        // after the Undo, a tap on the next row opens that row's entry
        rows(latest).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tapped entry reaches the next activity as the Serializable extra "objeto"; its title
        // must match row 1, so the click follows the row's current position after the Undo.
        RssFeedModel opened = (RssFeedModel) shadowOf(latest).getNextStartedActivity().getSerializableExtra("objeto");
        assertEquals(rowTitle(latest, 1), opened.title);

        // a row swiped and let go is drawn in place again, whole, for the next entry it shows
        RecyclerView.ViewHolder row = rows(latest).findViewHolderForAdapterPosition(1);
        // The helper is built directly on the list's adapter, so onChildDraw and clearView can be
        // called without a real gesture; dX of 100 with isCurrentlyActive true stands for a row
        // dragged 100 px sideways.
        SwipeAndDragHelper helper = new SwipeAndDragHelper((RssFeedListAdapter) rows(latest).getAdapter());
        helper.onChildDraw(new Canvas(), rows(latest), row, 100, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        helper.clearView(rows(latest), row);
        assertEquals(1f, row.itemView.getAlpha(), 0f);
        assertEquals(0f, row.itemView.getTranslationX(), 0f);
    }

    @Test
    public void searchInSavedEntriesAndEmptyTextRefused() throws Exception {
        Utiles.socialId = "*";
        // Only the first entry holds "lava", and only in its HTML description, so the single match
        // below must come from the description, not the title.
        new DatabaseHelper(latestApp()).insertSavedFeed("Volcano erupts", "<p>Lava</p>", base + "alpha/1", "", "", 0, "");
        new DatabaseHelper(latestApp()).insertSavedFeed("Harbour opens", "<p>Boats</p>", base + "alpha/3", "", "", 0, "");
        MainActivity main = list(null);
        menu(main, R.id.mnu_search_all);
        AlertDialog search = dialog();
        // Pressing OK with the input left empty shows the enter_valid_search toast and starts
        // nothing.
        press(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.enter_valid_search), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        menu(main, R.id.mnu_search_all);
        search = dialog();
        ((EditText) search.findViewById(R.id.input)).setText("LAVA");
        ((RadioGroup) search.findViewById(R.id.rg)).check(2);
        // Radio id 2 chooses the saved entries. The query "LAVA" arrives lowercased in
        // Filter_Feeds?search=lava, and MainActivity started with that intent lists just the one
        // match.
        press(search, DialogInterface.BUTTON_POSITIVE);
        Intent filter = shadowOf(main).getNextStartedActivity();
        assertEquals("Filter_Feeds?search=lava", filter.getStringExtra("intentURL"));
        MainActivity found = start(MainActivity.class, filter);
        assertEquals(1, rows(found).getAdapter().getItemCount());
        assertTrue(rowTitle(found, 0).startsWith("Volcano"));
    }

    /**
     * The Robolectric application, used as the Context for DatabaseHelper before any activity
     * exists.
     */
    static android.content.Context latestApp() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
