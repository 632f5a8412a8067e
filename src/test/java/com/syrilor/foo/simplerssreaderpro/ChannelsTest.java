/*
 * Tests channel management in RssFavorites, started through AppTestBase. Adding is done through a
 * menu item, text typed into the dialog's first EditText, and the positive button; each outcome is
 * read from the latest toast, the favorites table and the adapter's item count. Long presses on a
 * row or its parts open an item list whose first item copies the URL and whose second deletes
 * after a confirm dialog.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Managing channels: add an RSS or a Twitter channel, copy a channel's URL, delete one. */
public class ChannelsTest extends AppTestBase {

    static RssFavorites channels() throws Exception {
        // "*" is the id the sign-in screen's skip button sets, meaning no account.
        Utiles.socialId = "*";
        return start(RssFavorites.class, null);
    }

    static String add(RssFavorites channels, int menuId, String text) throws Exception {
        // Returns the latest toast text, so each call is checked by the message the app shows.
        menu(channels, menuId);
        AlertDialog dialog = dialog();
        ListTest.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    static String lastUrl(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Favorites come back in id order, so the last element is the newest row; this throws when
        // none are stored.
        return db.getAllFavorites().get(db.getFavoritesCount() - 1).getURL();
    }

    @Test
    public void addRssChannelRefusesEmptyTextAndDuplicatesAndAddsTheScheme() throws Exception {
        RssFavorites channels = channels();
        assertEquals(channels.getString(R.string.enter_valid_rss), add(channels, R.id.mnu_add_rss, ""));
        assertEquals(channels.getString(R.string.rss_saved), add(channels, R.id.mnu_add_rss, "news.example/feed"));
        assertEquals("https://news.example/feed", lastUrl(channels));
        assertEquals(channels.getString(R.string.error_url_exists), add(channels, R.id.mnu_add_rss, "https://news.example/feed"));
        assertEquals(1, new DatabaseHelper(channels).getFavoritesCount());
        assertEquals(1, ((RecyclerView) channels.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aChannelAddedBeforeTheListHasLoadedIsListedOnce() throws Exception {
        final List<Runnable> loads = new ArrayList<>();
        // The executor holds the AsyncTask runnables instead of running them, so the list's load
        // is still pending when the channel is added. The first held task is then run late, and
        // the channel must still appear only once.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable load) {
                loads.add(load);
            }
        });
        Utiles.socialId = "*";
        RssFavorites channels = Robolectric.buildActivity(RssFavorites.class).setup().get();
        assertEquals(channels.getString(R.string.rss_saved), add(channels, R.id.mnu_add_rss, "news.example/feed"));
        loads.get(0).run();
        idle();
        assertEquals(1, ((RecyclerView) channels.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyAnswerFromTheServerListsTheLocalChannels() throws Exception {
        // The channel exists only locally, the servers answer with empty bodies, and a
        // real-looking id makes the screen ask them; the local channel must still be listed.
        addChannel(base + "rss.xml");
        emptyAnswers();
        Utiles.socialId = "u1";
        RssFavorites channels = start(RssFavorites.class, null);
        assertEquals(1, ((RecyclerView) channels.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void addTwitterChannelFromAUserOrASearchTerm() throws Exception {
        RssFavorites channels = channels();
        // "@nasa" becomes a user feed URL, while "space news" becomes a search URL with the space
        // encoded as +.
        assertEquals(channels.getString(R.string.twitter_saved), add(channels, R.id.mnu_add_twitter, "@nasa"));
        assertEquals("https://twitrss.me/twitter_user_to_rss/?user=nasa", lastUrl(channels));
        add(channels, R.id.mnu_add_twitter, "space news");
        assertEquals("https://twitrss.me/twitter_search_to_rss/?term=space+news", lastUrl(channels));
    }

    @Test
    public void longPressCopiesAChannelsUrlOrDeletesItAfterConfirming() throws Exception {
        // Inserted in this order, the channels appear with rss.xml at row 0 and atom.xml at row 1.
        addChannel(base + "rss.xml");
        addChannel(base + "atom.xml");
        RssFavorites channels = channels();
        RecyclerView list = (RecyclerView) channels.findViewById(R.id.recyclerView);

        // Pressing row 1's title and picking item 0 copies atom.xml, and pressing row 0 itself
        // copies rss.xml.
        list.getChildAt(1).findViewById(R.id.channel_title).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) channels.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base + "atom.xml", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getChildAt(0).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(base + "rss.xml", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Pressing row 0's url view, picking item 1 and confirming deletes rss.xml, which leaves
        // atom.xml as the only channel.
        list.getChildAt(0).findViewById(R.id.url).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(base + "atom.xml", lastUrl(channels));
        assertEquals(1, new DatabaseHelper(channels).getFavoritesCount());
    }
}
