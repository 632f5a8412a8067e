/*
 * Checks DatabaseHelper's storage rules. Channels are inserted, looked up by link, renamed and
 * deleted, with each step on a new helper so that only stored data can carry over. Saved entries
 * are keyed by link plus state, counted per state, searched by keywords and updated or deleted by
 * that same pair.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DatabaseHelper;
import database.model.Favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local database's rules: channels kept across helpers, saved entries keyed by link and state. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void channelAddedRenamedAndDeletedIsKeptAcrossHelpers() {
        // Empty title, link and thumb, so the checks below show how empty values come back.
        long id = new DatabaseHelper(context).insertFavorite("https://a.example/feed", "", "", "");
        // A link that was never inserted gives -1 rather than an exception.
        assertEquals(-1, new DatabaseHelper(context).getFavoriteIdByLink("https://b.example/feed"));
        Favorite channel = new DatabaseHelper(context).getFavorite(new DatabaseHelper(context).getFavoriteIdByLink("https://a.example/feed"));
        assertEquals("", channel.getThumb());
        channel.setTitle("Alpha News");
        new DatabaseHelper(context).updateFavorite(channel);
        Favorite stored = new DatabaseHelper(context).getFavorite(id);
        assertEquals("Alpha News", stored.getTitle());
        // The last-query stamp is text of digits shaped as year-month-day hours:minutes:seconds.
        assertTrue(stored.getLastquery().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        new DatabaseHelper(context).deleteFavorite(stored);
        // A deleted channel's id gives null, not an empty object.
        assertNull(new DatabaseHelper(context).getFavorite(id));
        assertEquals(0, new DatabaseHelper(context).getFavoritesCount());
    }

    @Test
    public void savedEntriesAreKeyedByLinkAndState() {
        DatabaseHelper db = new DatabaseHelper(context);
        assertTrue(db.insertSavedFeed("Volcano erupts", "", "l1", "", "", 0, "") != -1);
        // The same link and state a second time is refused with -1.
        assertEquals(-1, db.insertSavedFeed("Volcano erupts", "", "l1", "", "", 0, ""));
        // The same link with state 1 is accepted, so the key is link plus state and not link
        // alone.
        assertTrue(db.insertSavedFeed("Volcano erupts", "", "l1", "", "", 1, "") != -1);
        db.insertSavedFeed("Harbour opens", "<p>boats back</p>", "l2", "", "", 1, "");
        // Rows now are (l1,0), (l1,1) and (l2,1). State 0 with false counts 1, state 1 with true
        // counts the two state-1 rows, and state 1 with false counts all 3.
        assertEquals(1, db.getAllSavedFeeds(0, false).size());
        assertEquals(2, db.getAllSavedFeeds(1, true).size());
        assertEquals(3, db.getAllSavedFeeds(1, false).size());
        // Finds the row by link and state, here (l1,0), and replaces its description.
        db.updateSavedFeed("l1", 0, "<p>lava at the coast</p>");
        // "lava coast" matches because one entry holds both words. "lava boats" finds nothing
        // because no single entry holds both.
        assertEquals(1, db.getAllSavedFeedsByKeyword("lava coast").size());
        assertEquals(0, db.getAllSavedFeedsByKeyword("lava boats").size());
        db.deleteSavedFeed("l1", 0);
        assertEquals(0, db.getAllSavedFeeds(0, false).size());
    }
}
